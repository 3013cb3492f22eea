package me.galnolix.vidvocrsdk;

import androidx.appcompat.app.AppCompatActivity;

/** The AndroidX base of the SDK's screens. */
public class BaseActivity extends AppCompatActivity {
}
