/*
 * Lists every row of the local taxi_payment table, uploaded or not, as one text line in the form
 * id | amount | source->destination, for example 12 | 250 | Depot->Market. The rows are read once
 * in onCreate after DB_Connect and copied into a list of strings. The cursor is closed before an
 * ArrayAdapter binds that list to the ListView, so the list does not refresh while the screen is
 * open.
 */
package org.alrevio.busoperator

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

class TicketingLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticketing_log)

        val listView: ListView? =findViewById(R.id.listView)

        SQLiteHelper.DB_Connect(this)

        val cursor= SQLiteHelper.theDB.rawQuery("SELECT *FROM taxi_payment", null)
        val ticketList= ArrayList<String>()
        if(cursor.moveToFirst()){
            do {
                val ticketid= cursor.getString(cursor.getColumnIndex("id"))
                val amount= cursor.getString(cursor.getColumnIndex("amount"))
                val source= cursor.getString(cursor.getColumnIndex("source"))
                val destination= cursor.getString(cursor.getColumnIndex("destination"))
                ticketList.add(ticketid+" | "+amount+" | "+source+"->"+destination)
            }while (cursor.moveToNext())
        }
        cursor.close()

        //Bind to listview
        val arrayAdapter: ArrayAdapter<String> = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                ticketList
        )
        // With the ?. call, no adapter is set when findViewById returns null.
        listView?.adapter=arrayAdapter
    }
}
