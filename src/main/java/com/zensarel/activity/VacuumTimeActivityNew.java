/*
 * Activity that implements CodeGenerator.ResultListener and ignores each bitmap passed to
 * onResult.
 */
package com.zensarel.activity;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;

import com.zensarel.utility.CodeGenerator;

public class VacuumTimeActivityNew extends AppCompatActivity implements CodeGenerator.ResultListener{

    @Override
    public void onResult(Bitmap bitmap) {
    }
}
