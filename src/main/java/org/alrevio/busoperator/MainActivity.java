/*
 * Shows the main layout and wires its two buttons to start the ticketing and profile screens with
 * explicit Intents; this activity is not finished, so it stays beneath them.
 */
package org.alrevio.busoperator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen after login: opens the ticketing screen and the profile screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnTicketing).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, TicketingActivity.class)));
        findViewById(R.id.btnProfile).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, ProfileActivity.class)));
    }
}
