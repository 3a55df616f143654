/*
 * Shows the details of one plugin package named by the "packname" intent extra, lets the user
 * download its APK through the shared Downloader, install it, launch it once installed, and share
 * the file. onCreate prepares the storage folder, then initView binds widgets and sets the button
 * state before initData fetches the package's JSON on a background task and fills DataHolder,
 * whose values reach the views in onPostExecute. Download, install and share all use the path
 * CreateApp/demos/<package>.apk under external storage, built from DataHolder's package name, so
 * they rely on initData having finished.
 */
package com.example.admin.createapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Main22Activity extends AppCompatActivity
{
    /**
     * Value holder filled field by field from the "data" JSON object; if parsing stops part way,
     * fields set so far keep their new values and the rest keep these defaults.
     */
    class DataHolder
    {
        public String packname = ":";
        public String image = ":";
        public String size = "";
        public String demo = "";
        public String title = "";
        public String update_mes = "";
        public String model_mes = "";
        public String small = "";

        public void setPackname(String packname)
        {
            this.packname = packname;
        }

        public String getPackname()
        {
            return packname;
        }

        public void setDemo(String demo)
        {
            this.demo = demo;
        }

        public String getDemo()
        {
            return demo;
        }

        public void setImage(String image)
        {
            this.image = image;
        }

        public String getImage()
        {
            return image;
        }

        public void setModel_mes(String model_mes)
        {
            this.model_mes = model_mes;
        }

        public String getModel_mes()
        {
            return model_mes;
        }

        public void setSize(String size)
        {
            this.size = size;
        }

        public String getSize()
        {
            return size;
        }

        public void setSmall(String small)
        {
            this.small = small;
        }

        public String getSmall()
        {
            return small;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }


        public void setUpdate_mes(String update_mes)
        {
            this.update_mes = update_mes;
        }

        public String getUpdate_mes()
        {
            return update_mes;
        }
    }

    /**
     * Written in doInBackground on a worker thread and read later on the UI thread in
     * onPostExecute and the click handlers.
     */
    DataHolder holder = new DataHolder();
    ImageView image;
    TextView title, size, update, mess, download;
    LinearLayout small;
    TextView start;
    SVProgressHUD progressHud = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main22);
        // The request is asynchronous, so the folder creation below runs before the user answers
        // the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // 申请授权
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3360);
        }
        if (new File(Environment.getExternalStorageDirectory().getPath() + "/CreateApp").exists() || !new File(Environment.getExternalStorageDirectory().getPath() + "/CreateApp").isDirectory())
        {
            // Creates each missing level one at a time; for example "/sdcard/CreateApp/demos"
            // splits into an empty first element, "sdcard", "CreateApp", "demos", so dist grows to
            // "/sdcard", "/sdcard/CreateApp" and "/sdcard/CreateApp/demos".
            String[] dir = (Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos").split("/");
            String dist = dir[0];
            if (dir.length > 0)
            {
                for (int i = 1; i < dir.length; i++)
                {
                    dist += "/" + dir[i];
                    File mkdir = new File(dist);
                    if (!mkdir.exists())
                    {
                        mkdir.mkdir();
                    }
                }
            }
        }
        // Every later step keys on this extra, so without it the activity just closes.
        if (getIntent() != null && getIntent().getStringExtra("packname") != null)
        {
            initView();
            initData();
        } else
        {
            finish();
        }
    }

    private void initData()
    {
        // The HUD is created once and reused if initData runs again.
        if (progressHud == null)
        {
            progressHud = new SVProgressHUD(this);
        }
        progressHud.getProgressBar().setCircleColor(Color.BLACK);
        progressHud.getProgressBar().setProgress(70);
        progressHud.showWithProgress("Loading...", SVProgressHUD.SVProgressHUDMaskType.Black);
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                // The package name from the intent is appended to the query; the returned text is
                // parsed as JSON below.
                String json = Main2Activity.Get("http://models.example/create/?action=getModel&package=" + getIntent().getStringExtra("packname"));
                try
                {
                    // getJSONObject and getString throw JSONException on a missing key, which the
                    // catch logs, leaving the holder partly filled.
                    JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
                    holder.setDemo(jsonObject.getString("demo"));
                    holder.setImage(jsonObject.getString("image"));
                    holder.setModel_mes(jsonObject.getString("model_mes"));
                    holder.setPackname(jsonObject.getString("package"));
                    holder.setSize(jsonObject.getString("size"));
                    holder.setUpdate_mes(jsonObject.getString("update_mes"));
                    holder.setTitle(jsonObject.getString("title"));
                    holder.setSmall(jsonObject.getString("small"));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The result is unused; onPostExecute reads the shared holder instead.
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Runs on the UI thread, so the views can be touched here.
                progressHud.dismiss();
                MyApp.loadImage(image, holder.getImage());
                title.setText(holder.getTitle());
                size.setText(holder.getSize());
                update.setText(holder.getUpdate_mes());
                mess.setText(holder.getModel_mes());
                // Screenshot URLs are joined by "----"; a value with no separator yields one
                // element and so one image.
                final String[] smalls = holder.getSmall().split("----");
                for (int i = 0; i < smalls.length; i++)
                {
                    ImageView imageView = new ImageView(Main22Activity.this);
                    // The view is added first because getLayoutParams stays null until it has a
                    // parent; LinearLayout supplies params that extend MarginLayoutParams, so the
                    // cast below holds.
                    small.addView(imageView);
                    ViewGroup.LayoutParams layout = imageView.getLayoutParams();
                    layout.width = MyApp.dip2px(Main22Activity.this, 150);
                    layout.height = MyApp.dip2px(Main22Activity.this, 250);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    ((ViewGroup.MarginLayoutParams) layout).setMargins(MyApp.dip2px(Main22Activity.this, 8), 0, 0, 0);
                    MyApp.loadImage(imageView, smalls[i]);
                    // A final copy of the index so the anonymous click listener can capture it.
                    final int k=i;
                    imageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent i=new Intent(Main22Activity.this,Main3Activity.class);
                            i.putExtra("url",smalls[k]);
                            startActivity(i);
                        }
                    });

                }
            }
        }.execute();
    }

    private void initView()
    {
        image = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        size = findViewById(R.id.size);
        update = findViewById(R.id.update);
        mess = findViewById(R.id.mes);
        download = findViewById(R.id.download);
        small = findViewById(R.id.small);
        start = findViewById(R.id.start);
        // The download label and the start button depend on whether the package is already
        // installed.
        if (isInstallApp(getIntent().getStringExtra("packname")))
        {
            download.setText("重新下载");
            start.setEnabled(true);
        } else
        {
            download.setText("下载");
            start.setEnabled(false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rechecked on each resume so the label and start button reflect an install or uninstall
        // done in another app, such as the system installer launched by installApp.
        if (isInstallApp(getIntent().getStringExtra("packname")))
        {
            download.setText("重新下载");
            start.setEnabled(true);
        } else
        {
            download.setText("下载");
            start.setEnabled(false);
        }
    }

    public void doNull(View v)
    {

    }

    public void share(View v)
    {
        try
        {
            Intent qqIntent = new Intent(Intent.ACTION_SEND);
            qqIntent.setPackage("com.tencent.mobileqq");
            qqIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Shares the downloaded APK through a FileProvider content URI with a read grant,
            // aimed at one fixed package; any exception, such as that app being absent, is only
            // logged.
            qqIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + holder.getPackname() + ".apk")), "application/vnd.android.package-archive");
            startActivity(qqIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void start(View v)
    {
        // The start button is enabled only when isInstallApp finds the package.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getIntent().getStringExtra("packname"));
        startActivity(intent);
    }

    public void down(View v)
    {
        if (isInstallApp(getIntent().getStringExtra("packname")))
        {
            // Asks before downloading again when the package is installed; the negative button's
            // callback starts the download and the positive button only closes the dialog.
            AlertDialog confirmDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("您已经安装了插件，是否重新下载最新版插件安装？").setNegativeButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final View view = View.inflate(Main22Activity.this, R.layout.progress, null);
                    final AlertDialog progressDialog = new AlertDialog.Builder(Main22Activity.this).setTitle("正在下载").setView(view).setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Sets the downloader's cancel flag, so no file is written and no
                            // further callback arrives.
                            Downloader.getInstance().stop();
                        }
                    }).create();
                    progressDialog.show();
                    // The singleton keeps one listener, so this replaces any set by an earlier
                    // download.
                    Downloader.getInstance().setListener(new Downloader.DownListener()
                    {
                        @Override
                        public void onProgress(int progress)
                        {
                            Log.e("downlog", "" + progress);
                            TextView t1 = view.findViewById(R.id.seek2);
                            TextView t2 = view.findViewById(R.id.seek3);
                            SeekBar s = view.findViewById(R.id.seek);
                            t1.setText(progress + "%");
                            // Shows the size string from the fetched JSON, not a value computed
                            // from the bytes received.
                            t2.setText(holder.getSize());
                            s.setProgress(progress);
                        }

                        @Override
                        public void onFailed(String reason)
                        {
                            progressDialog.dismiss();
                            Toast.makeText(Main22Activity.this, reason, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess()
                        {
                            progressDialog.dismiss();
                            // The same path given to start() below, so the installer opens the
                            // file just written.
                            installApp(Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + holder.getPackname() + ".apk");
                        }

                        @Override
                        public void onStartDown()
                        {
                        }
                    });
                    // Downloads from the "demo" URL in the JSON to CreateApp/demos/<package>.apk;
                    // the folder was created in onCreate.
                    Downloader.getInstance().start(holder.getDemo(), Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + holder.getPackname() + ".apk");
                }
            }).setPositiveButton("取消", null).create();
            confirmDialog.show();
        } else
        {
            // Same progress dialog, listener and download as above, started at once because
            // nothing is installed yet.
            final View view = View.inflate(Main22Activity.this, R.layout.progress, null);
            final AlertDialog progressDialog = new AlertDialog.Builder(Main22Activity.this).setTitle("正在下载").setView(view).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Downloader.getInstance().stop();
                }
            }).create();
            progressDialog.show();
            Downloader.getInstance().setListener(new Downloader.DownListener()
            {
                @Override
                public void onProgress(int progress)
                {
                    Log.e("downlog", "" + progress);
                    TextView t1 = view.findViewById(R.id.seek2);
                    TextView t2 = view.findViewById(R.id.seek3);
                    SeekBar s = view.findViewById(R.id.seek);
                    t1.setText(progress + "%");
                    t2.setText(holder.getSize());
                    s.setProgress(progress);
                }

                @Override
                public void onFailed(String reason)
                {
                    progressDialog.dismiss();
                    Toast.makeText(Main22Activity.this, reason, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess()
                {
                    progressDialog.dismiss();
                    installApp(Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + holder.getPackname() + ".apk");
                }

                @Override
                public void onStartDown()
                {
                }
            });
            Downloader.getInstance().start(holder.getDemo(), Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + holder.getPackname() + ".apk");
        }
    }

    /**
     * Opens the system installer for the APK at path s.
     */
    private void installApp(String s)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7 on, file URIs may not be passed to other apps, so a FileProvider content
        // URI with a read grant is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(s));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else
        {
            // Older versions accept a plain file URI; NEW_TASK is added only in this branch.
            intent.setDataAndType(Uri.fromFile(new File(s)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * Linear scan of the installed packages for an exact name match; a null name never matches,
     * since equals(null) is false.
     */
    public boolean isInstallApp(String packname)
    {
        List<PackageInfo> list = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).packageName.equals(packname))
            {
                return true;
            }
        }
        return false;
    }
}
