package org.alrevio.busoperator;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the logged-in vehicle and driver details, read from the Global fields that were filled
 * from saved settings, in four text views.
 */
public class ProfileActivity extends AppCompatActivity {
    TextView txtRegNo;
    TextView txtDriverName;
    TextView txtTaxiStand;
    TextView txtTaxiType;

    TextView driverRating;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        txtRegNo = findViewById(R.id.txtRegistrationNum);
        // Joins the registration number and vehicle name with a dash, e.g. registration X and name
        // Y give "TAXI:X-Y".
        txtRegNo.setText("TAXI:" + Global.TAXI_REGNO + "-" + Global.TAXI_NAME);

        txtDriverName = findViewById(R.id.txtDriverName);
        txtDriverName.setText("DRIVER: " + Global.TAXI_DRIVERNAME);

        txtTaxiStand = findViewById(R.id.txtTaxiStand);
        // The stand name comes first and the stand value second, joined by a dash.
        txtTaxiStand.setText("STAND: "+Global.TAXI_STANDNAME+"-"+ Global.TAXI_STAND);

        txtTaxiType = findViewById(R.id.txtTaxiType);
        txtTaxiType.setText("TYPE: " + Global.TAXI_TYPE);

        driverRating = findViewById(R.id.driverRating);

    }
}
