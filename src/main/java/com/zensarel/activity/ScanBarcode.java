package com.zensarel.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Has no behaviour beyond what AppCompatActivity provides.
 */
public class ScanBarcode extends AppCompatActivity {
}
