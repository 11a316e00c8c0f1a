/*
 * Shows a wallet screen with the balance, a card for a pending top-up and up to five recent
 * transactions, all drawn from values cached through App. Deposit and withdraw cards open dialogs
 * that post an amount to the server. A successful deposit caches the returned top-up and redraws.
 * Pulling to refresh starts two parallel fetches, one for the balance and one for transactions.
 * Each caches its result and redraws, and the shared class data is saved after both have answered.
 * The display() method only reads the cache, so every path that changes a cached value calls it
 * afterwards.
 */
package com.dralelix

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import com.dralelix.actions.FetchEvents
import com.dralelix.helper.Alert
import com.dralelix.helper.AlertClick
import com.dralelix.helper.Progress
import com.dralelix.ini.Constant.App
import com.jallebex.twirrylibrary.Jallebex
import com.jallebex.twirrylibrary.JallebexBaseActivity
import com.jallebex.twirrylibrary.recyclerview.finalizers.Event
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Wallet : JallebexBaseActivity(true) , SwipeRefreshLayout.OnRefreshListener {
    /**
     * Loaded from App.getAppData in initialize(). The deposit dialog reads profile.phone from it,
     * and fetchData() writes the fresh balance into profile.balance before saving it.
     */
    var classData: JSONObject = JSONObject()
    /**
     * Kept as text and passed to App.asMoney for display. It is overwritten by a successful
     * balance fetch and again from the cache in display().
     */
    private var balance= "0";


    /**
     * Called by the SwipeRefreshLayout registered in initialize(), so network fetches run only on
     * a pull-to-refresh.
     */
    override fun onRefresh() {
        fetchData();
    }

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_wallet )
        initialize()

    }

    private fun initialize() {
        // Set up before any dialog or loader on this screen is used.
        App.initProgress( this );
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener( this );

        classData = App.getAppData( this );

        findViewById<CardView>(R.id.deposit).setOnClickListener( object : View.OnClickListener{
            override fun onClick( v: View ) {
                var alert  = Alert(this@Wallet );
                alert.setTitle("Wallet Deposit")
                val bind = alert.setView( R.layout.withdraw_money );
                alert.setCancelable( false );
                alert.setPositiveBtn( "Deposit", object : AlertClick{
                    override fun onClicked() {
                        val amountInput = bind.findViewById<TextInputEditText>( R.id.amount_to_withdraw );
                        val amount = amountInput.text.toString();
                        // With org.json, getJSONObject and getString throw JSONException when
                        // profile or phone is absent.
                        val phone = classData.getJSONObject("profile").getString("phone");
                        // Keeps the last 8 characters and puts the fixed prefix before them, e.g.
                        // "0712345678" becomes "254712345678".
                        val phoneNumber = "2547"+phone.takeLast( 8 )

                        val obj = JSONObject();
                        obj.put( "amount", amount );
                        obj.put( "phoneNumber", phoneNumber );
                        App.pushDataToServer( this@Wallet, "wallet/load", obj, object : FetchEvents{
                            // Created with the callback object, so each press of Deposit gets its
                            // own dialog.
                            val progress = Progress( this@Wallet, "Deposit", "Please wait loading..." );
                            override fun whileFetching( oldCache: JSONArray ) {
                                progress.persistable( true );
                                progress.showDialog();
                            }

                            // Success is judged by appData.isSuccessful. Caching top_up makes
                            // display() show the complete-deposit card and disable the deposit
                            // card. On failure the alert stays open, because it cannot be
                            // cancelled, so the user can retry or press Cancel.
                            override fun doneFetching( newData: Boolean, appData: App.AppData ) {
                                progress.dismissDialog();

                                if( appData.isSuccessful ){
                                    App.saveData( this@Wallet, "last_top_up_transaction", appData.data.getJSONObject("top_up").toString() );
                                    alert.dismissAlertDialogue();
                                    display();
                                }else{
                                    App.showError( this@Wallet, appData );
                                }

                            }



                        } )
                    }

                })
                alert.setNegativeBtn( "Cancel", object : AlertClick{
                    override fun onClicked() {
                        alert.dismissAlertDialogue();

                    }

                })
                alert.showAlertDialogue();
            }

        } );

        findViewById<CardView>(R.id.withdraw).setOnClickListener( object : View.OnClickListener{
            override fun onClick( v: View ) {
                var alert  = Alert(this@Wallet );
                alert.setTitle("Wallet Withdraw")
                val bind = alert.setView( R.layout.withdraw_money );
                alert.setCancelable( false );
                alert.setPositiveBtn( "withdraw", object : AlertClick{
                    override fun onClicked() {
                        val amountInput = bind.findViewById<TextInputEditText>( R.id.amount_to_withdraw );
                        // The amount is stored on App.withdrawAmount, and the request body is
                        // built from that field rather than a local value.
                        App.withdrawAmount = amountInput.text.toString();
                        val obj = JSONObject();
                        obj.put( "amount", App.withdrawAmount );

                        App.pushDataToServer( this@Wallet, "wallet/withdraw", obj, object : FetchEvents{
                            override fun whileFetching( oldCache: JSONArray ) {
                                App.showLoading( "Loading Please wait ..." );
                            }

                            override fun doneFetching( newData: Boolean, appData: App.AppData ) {
                                App.endLoading();
                                // Unlike the deposit, this branches on newData, not isSuccessful.
                                // On the other branch the server message is shown and the dialog
                                // stays open.
                                if( newData ){
                                    alert.dismissAlertDialogue();
                                    App.showToast( "Withdrawal successful" );
                                }else{
                                    App.showToast( appData.message );
                                }
                            }

                        } )

                    }

                })
                alert.setNegativeBtn( "Cancel", object : AlertClick{
                    override fun onClicked() {
                        alert.dismissAlertDialogue();

                    }

                })
                alert.showAlertDialogue();

            }

        } )
        // First draw comes only from cached values. No fetch runs until the user refreshes.
        display();

    }




    /**
     * Both requests run at once and each callback updates its own cache key. Each also clears the
     * refresh indicator when it finishes.
     */
    private fun fetchData(){

        // Class data is saved once both fetches have finished
        var pendingWrites = 2;
        App.fetchApplicationData( App.Type.BALANCE, object : FetchEvents {
            override fun whileFetching( oldCache: JSONArray ) {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
            }

            override fun doneFetching( newData: Boolean, appData: App.AppData ) {
                // Decremented before the newData check, so a fetch that brings nothing still
                // counts as finished. The save then runs from whichever callback finishes
                // second, whether or not that one has new data.
                pendingWrites--;
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                if( newData ){
                    balance = appData.data.getString("balance");
                    App.saveData( this@Wallet, "wallet_balance", balance );
                    // Copies the balance into classData so the later saveClassData call stores it
                    // too.
                    classData.getJSONObject("profile").put("balance", balance)

                    display();

                }
                if( pendingWrites == 0 ) {
                    App.saveClassData(this@Wallet, classData);
                }

            }

        }, this, true )

        App.fetchApplicationData( App.Type.WALLET_TRANSACTIONS, object: FetchEvents{
            override fun whileFetching( oldCache: JSONArray ) {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
            }

            override fun doneFetching( newData: Boolean, appData: App.AppData ) {
                pendingWrites--;
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                if( newData ){
                    val transactions: JSONArray = appData.data.getJSONArray("transactions");
                    // Cached after passing through App.limitTo with 5, which matches the count of
                    // 5 given to intoRecyclerView in display().
                    App.saveData( this@Wallet, "transactions", App.limitTo( 5, transactions).toString() )
                    display();
                }
                if( pendingWrites == 0 )
                    App.saveClassData( this@Wallet, classData );

            }

        }, this, true )

    }

    /**
     * Redraws everything from cached values: the pending top-up card, the balance and the
     * transaction list. It is safe to call repeatedly after any cache update.
     */
    private fun display(){
        // Check last top-up transaction
        val last = JSONObject(App.getData(this, "last_top_up_transaction"));
        // A non-empty cached top-up object means a deposit is pending. The deposit card is then
        // disabled, and tapping the complete-deposit card opens Browser with that object. An empty
        // object re-enables deposit and hides the card.
        findViewById<CardView>(R.id.complete_deposit).visibility = if( last.length() > 0 ){
            findViewById<CardView>(R.id.deposit).isEnabled = false;
            findViewById<TextView>(R.id.pending_text).text = getString(R.string.top_up, App.asMoney(last.getString("amount")))
            findViewById<CardView>(R.id.complete_deposit).setOnClickListener( object : View.OnClickListener{
                override fun onClick( v: View ) {
                    goTo( Browser::class.java, false, last );
                }

            } )

            View.VISIBLE;
        }else{
            findViewById<CardView>(R.id.deposit).isEnabled = true;
            View.GONE;
        }

        balance = App.getData( this,"wallet_balance");
        // A stored value containing a brace is not treated as an amount, and 0 is shown in its
        // place.
        if( balance.contains( "{" ) ){
            balance = "0";
        }
        findViewById<TextView>(R.id.money).text = App.asMoney( balance );

        Jallebex.setContext( this )
            .load( try {
                JSONArray( App.getData(this, "transactions") );
            } catch( e: JSONException ){
                    JSONArray();
            } )
            .setSingleLayout( R.layout.unit_transaction )
            .dataMapTextView( R.id.description, "description" )
            .intoRecyclerView( R.id.transactions, 5 )
            .getEvents( object : Event{
                override fun onClick( view: View, adapterPosition: Int ) {
                }

                override fun onLongClick( view: View, adapterPosition: Int ) {
                }

                // Reads the row's JSON object from view.tag and shows a 1-based row number, so
                // position 0 is displayed as "1", plus the formatted amount.
                override fun onBindItem( view: View, position: Int ) {
                    val obj = view.tag as JSONObject;
                    view.findViewById<TextView>(R.id.position).text = ( position + 1 ).toString();

                    view.findViewById<TextView>(R.id.amount).text = App.asMoney( obj.getString("amount") )
                }

            })

    }

}
