/*
 * Builds a fare ticket screen where the driver enters an amount and stops, can show a UPI payment
 * link as a QR code, and can save the ticket as a row in the local taxi_payment table with
 * uploadsuccess set to 0. Saving, or choosing REPORT from the menu, calls syncTickets when
 * Global.isConnected reports a connection. syncTickets gathers every row still marked 0 into one
 * multi-row INSERT statement, posts it with OkHttp, and on a success reply sets those rows to 1.
 * The reference number is fixed when the screen is created, so the QR link and the saved row carry
 * the same value. Editing the amount clears any QR already shown.
 */
package org.alrevio.busoperator

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class TicketingActivity : AppCompatActivity() {

    /**
     * Assigned a fresh OkHttpClient on each syncTickets call, just before the request is queued.
     */
    var client: OkHttpClient? = null
    /**
     * Requested side length in pixels of the QR bitmap; textToImageEncode also passes it as the
     * row stride to setPixels, which assumes the encoded matrix comes back this wide.
     */
    val QRcodeWidth = 500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)


        val imgQR: ImageView = findViewById(R.id.imgQR)
        val txtAmount: TextView = findViewById(R.id.txtAmount)
        val txtSource: TextView = findViewById(R.id.txtSource)
        val txtDestination: TextView = findViewById(R.id.txtDestination)
        val txtRemark: TextView = findViewById(R.id.txtRemark)
        val txtReferanceNum: TextView = findViewById(R.id.txtReferanceNum)
        // Fourteen digits, year first down to the second, taken once at creation, so it stays the
        // same for as long as this screen is open.
        txtReferanceNum.text=SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().time)
        val txtDateTime: TextView = findViewById(R.id.txtDateTime)
        txtDateTime.text=Calendar.getInstance().time.toString()

        val btnGenerateQR: Button = findViewById(R.id.btnGenerateQR)
        btnGenerateQR.setOnClickListener {
            val amount: String = txtAmount.text.toString()
            // Accepts the amount only if Global.isNumber passes and the value lies in 1..999999
            // inclusive, so 0.5 and 1000000 are rejected and 250 passes; isNumber is checked
            // first, so toFloat is never reached on text it rejects.
            if(!Global.isNumber(amount) || amount.toFloat() < 1 || amount.toFloat()> 999999){
                Toast.makeText(applicationContext, "Invalid amount!", Toast.LENGTH_LONG).show()
            }else{
                // A QR is only built when a payee id is present in Global.TAXI_UPI.
                if(Global.TAXI_UPI.isEmpty()){
                    Toast.makeText(applicationContext, "UPI Invalid!. Please register your UPI", Toast.LENGTH_LONG).show()
                }else{
                    // UPI deep-link query: pa is the payee id, am the typed amount, pn the driver
                    // name URI-encoded, cu the currency, and orgid the ticket reference number;
                    // only the name is encoded.
                    val payURL: String = "upi://pay?pa=" + Global.TAXI_UPI +"&am=" + txtAmount.text+"&pn=" + Uri.encode(Global.TAXI_DRIVERNAME)+"&cu=INR&mode=02&orgid=" + txtReferanceNum.text+"&sign=MEYCIQC8bLDdRbDhpsPAt9wR1a0pcEssDaVQ7lugo8mfJhDk6wIhANZkbXOWWR2lhJOH2Qs/OQRaRFD2oBuPCGtrMaVFR23t"
                    try {
                        // textToImageEncode returns null when ZXing rejects the text, which leaves
                        // the image view empty.
                        imgQR.setImageBitmap(textToImageEncode(payURL))
                        imgQR.invalidate()
                    } catch (e: WriterException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        val btnSave: Button = findViewById(R.id.btnSave)
        btnSave.setOnClickListener {
            val amount: String = txtAmount.text.toString()
            // Same amount and payee checks as the QR button, so a ticket cannot be saved without a
            // payee id.
            if(!Global.isNumber(amount) || amount.toFloat() < 1 || amount.toFloat()> 999999){
                Toast.makeText(applicationContext, "Invalid amount!", Toast.LENGTH_LONG).show()
            }else{
                if(Global.TAXI_UPI.isEmpty()){
                    Toast.makeText(applicationContext, "UPI Invalid!", Toast.LENGTH_LONG).show()
                }else{
                    //SAVE TICKET IN DB
                    val sql: String = "INSERT INTO taxi_payment(taxi_regno, paytime, source, destination, amount, remark, referancenumber, uploadsuccess)" +" VALUES(?,?,?,?,?,?,?," +
                            "0)"
                    // Bound in order to the seven placeholders; uploadsuccess is fixed at 0 in the
                    // statement so syncTickets picks the row up, and paytime uses the yyyy-MM-dd
                    // HH:mm:ss form rather than the compact reference format.
                    val sqlArgs = arrayOf<Any?>(
                            Global.TAXI_REGNO,
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().time),
                            txtSource.text.toString(),
                            txtDestination.text.toString(),
                            txtAmount.text.toString(),
                            txtRemark.text.toString(),
                            txtReferanceNum.text.toString())

                    try{
                        // DB_Connect runs before theDB is used, as it does in syncTickets and the
                        // log screen.
                        SQLiteHelper.DB_Connect(applicationContext)
                        SQLiteHelper.theDB.execSQL(sql, sqlArgs)

                        // After a successful insert the amount, stops and both buttons are locked,
                        // so one screen saves one ticket; on failure they stay enabled for another
                        // try.
                        btnSave.isEnabled=false
                        btnGenerateQR.isEnabled=false
                        txtAmount.isEnabled=false
                        txtSource.isEnabled=false
                        txtDestination.isEnabled=false
                        Toast.makeText(this, "Ticket Saved", Toast.LENGTH_LONG).show()
                    }catch (e: Exception){
                        Toast.makeText(this, "Save Failed:"+e.message, Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }

                    // Sync runs whether or not the insert succeeded, so older unsent rows are
                    // still uploaded after a failed save.
                    if(Global.isConnected(this)){
                        syncTickets()
                    }


                }
            }

        }

        txtAmount.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing on every change keeps a code for an earlier amount from staying on
                // screen.
                imgQR.setImageBitmap(null)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {

            }
        })

    }

    /**
     * Posts all unsent rows to driverapp_actions.php under Global.BASE_URL as form fields regno,
     * sql and doaction=SYNCTICKETS, then reads the reply as JSON with an integer success field.
     * Any exception while reading the table or building the request is shown as a toast and
     * logged, and the rows stay at 0.
     */
    private fun syncTickets() {
        try {
            SQLiteHelper.DB_Connect(this)
            val cursor = SQLiteHelper.theDB.rawQuery("SELECT *FROM taxi_payment WHERE uploadsuccess=0", null)
            // With no pending rows the request is skipped and only the cursor is closed.
            if (cursor.moveToFirst()) {
                var sql: String = "INSERT INTO taxi_payment(taxi_regno,paytime,source,destination,amount,remark,localid,referancenumber) VALUES"
                do {
                    // Each row becomes one quoted tuple with single quotes doubled in the text
                    // columns, so a source of Bay's End becomes 'Bay''s End'; the local id is sent
                    // as localid, and each tuple ends in a comma until the substring below drops
                    // the last one.
                    sql += "('" + cursor.getString(cursor.getColumnIndex("taxi_regno"))?.replace("'", "''") + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("paytime")) + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("source"))?.replace("'", "''") + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("destination"))?.replace("'", "''") + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("amount")) + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("remark"))?.replace("'", "''") + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("id")) + "'," +
                            "'" + cursor.getString(cursor.getColumnIndex("referancenumber")) + "'" +
                            "),"
                } while (cursor.moveToNext())
                //Remove the last comma
                sql = sql.substring(0, sql.length - 1)

                val progressDialog = ProgressDialog(this@TicketingActivity)
                progressDialog.setMessage("Syncing...")
                progressDialog.setCancelable(false)
                // Not cancelable, so the screen stays blocked until one of the callbacks dismisses
                // it.
                progressDialog.show()

                //Upload to server
                val formBody = FormBody.Builder()
                    .add("regno", Global.TAXI_REGNO)
                    .add("sql", sql)
                    .add("doaction", "SYNCTICKETS")
                    .build()
                val request = Request.Builder()
                    .url(Global.BASE_URL + "driverapp_actions.php")
                    .post(formBody)
                    .build()
                client = OkHttpClient()
                // enqueue returns at once; the callbacks run on an OkHttp background thread, which
                // is why every toast inside them goes through runOnUiThread.
                client!!.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@TicketingActivity,
                                "Login failed" + e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        //Stop progress dialog
                        progressDialog.dismiss()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        val resStr = response.body!!.string()
                        try {
                            val jObj = JSONObject(resStr)
                            // getInt throws JSONException if success is missing or not a number,
                            // which leads to the catch below.
                            val success = jObj.getInt("success")
                            if (success == 1) {
                                //Update all records to uploaded
                                SQLiteHelper.theDB.execSQL("UPDATE taxi_payment SET uploadsuccess=1 WHERE uploadsuccess=0")
                                runOnUiThread {
                                    Toast.makeText(
                                        this@TicketingActivity,
                                        "Sync successful",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                            } else {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@TicketingActivity,
                                        "Sync Failed",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                            }

                            //Stop progress dialog
                            progressDialog.dismiss()
                        } catch (e: JSONException) {
                            runOnUiThread {
                                Toast.makeText(
                                    this@TicketingActivity,
                                    "Error while syncing " + e.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            e.printStackTrace()
                            //Stop progress dialog
                            progressDialog.dismiss()
                        }
                    }
                })

            }
            // Closed as soon as the statement is built, before the upload finishes; the callbacks
            // never read the cursor.
            cursor.close()
        } catch (e: Exception) {
            Toast.makeText(this, "Error while syncing", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mnupaymentactivity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        var returnVal = true
        // Items are matched by title text, so the menu resource titles must be exactly CLOSE and
        // REPORT.
        when (item.title) {
            "CLOSE" -> finish()
            "REPORT" ->{startActivity(Intent(this, TicketingLogActivity::class.java))

                if(Global.isConnected(applicationContext)){
                    syncTickets()
                }
            }
            else -> returnVal = super.onOptionsItemSelected(item)
        }
        // true marks CLOSE and REPORT as handled; any other item gets the superclass result.
        return returnVal
    }




    @Throws(WriterException::class)
    private fun textToImageEncode(Value: String): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(
                Value, BarcodeFormat.QR_CODE,
                QRcodeWidth, QRcodeWidth, null
            )
        } catch (e: IllegalArgumentException) {

            return null
        }

        val bitMatrixWidth = bitMatrix.getWidth()

        val bitMatrixHeight = bitMatrix.getHeight()

        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

        for (y in 0 until bitMatrixHeight) {
            // Row-major index: pixel (x, y) sits at y*width + x, so (3, 2) in a 500-wide matrix is
            // index 1003.
            val offset = y * bitMatrixWidth

            for (x in 0 until bitMatrixWidth) {

                pixels[offset + x] = if (bitMatrix.get(x, y))
                    Color.parseColor("#000000")
                else
                    Color.parseColor("#ffffff")
            }
        }
        // ARGB_4444 stores 2 bytes per pixel, half of ARGB_8888, which is enough for pure black
        // and white.
        val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444)

        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }

}
