/*
 * Shows the image whose address arrives in the intent's "url" extra, loaded in the background by
 * MyApp.loadImage.
 */
package com.example.admin.createapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Main3Activity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        MyApp.loadImage(findViewById(R.id.image), getIntent().getStringExtra("url"));
    }
}
