/*
 * Shows one invoice picked in InvoiceListAdapter, filling each field from the invoice or a
 * not-defined placeholder, and offers a payment button that opens OnlinePayment. onCreate first
 * confirms that a current user exists. It then binds the views, copies the adapter's current
 * invoice into a static field and calls setInfo, which does all the display work from that field.
 * Back always returns to FinancialWebActivity rather than to whichever screen opened this one.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.brabetix.madyar.Adapters.InvoiceListAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Invoice;
import ir.brabetix.madyar.R;

public class InvoiceDetailsActivity extends BaseActivity {

    public TextView invoiceTitle_tv, amount_invoice_tv, paymentStatus_invoice_tv, description_invoice_tv,
            chequeOrAccNumTxt_invoice_tv, chequeOrAccNumNum_invoice_tv,
            creationDate_invoice_tv, DeadlineOrText_invoice_tv,
            paymentKind_invoice_tv, paymentDeadlineOrDate_invoice_tv, lbl_Paid;
    public Button payment_btn;
    public LinearLayout cheque_lay, btnLay_ll;
    /**
     * Static copy of the adapter's selection, refreshed on every onCreate and read by setInfo.
     */
    private static Invoice currentInvoice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user the screen cannot be shown, so it redirects to StartActivity and returns
        // before any view is bound.
        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_invoice_details);

            //region initializing
            invoiceTitle_tv = findViewById(R.id.invoiceTitle_tv_id);
            amount_invoice_tv = findViewById(R.id.amount_invoice_tv_id);
            paymentStatus_invoice_tv = findViewById(R.id.paymentStatus_invoice_tv_id);
            description_invoice_tv = findViewById(R.id.description_invoice_tv_id);
            chequeOrAccNumTxt_invoice_tv = findViewById(R.id.chequeOrAccNumTxt_invoice_tv_id);
            chequeOrAccNumNum_invoice_tv = findViewById(R.id.chequeOrAccNumNum_invoice_tv_id);
            creationDate_invoice_tv = findViewById(R.id.creationDate_invoice_tv_id);
            lbl_Paid = findViewById(R.id.lbl_Paid);
            DeadlineOrText_invoice_tv = findViewById(R.id.DeadlineOrText_invoice_tv_id);
            paymentKind_invoice_tv = findViewById(R.id.paymentKind_invoice_tv_id);
            paymentDeadlineOrDate_invoice_tv = findViewById(R.id.paymentDeadlineOrDate_invoice_tv_id);
            payment_btn = findViewById(R.id.payment_btn_id);
            cheque_lay = findViewById(R.id.cheque_lay_id);
            btnLay_ll = findViewById(R.id.btnLay_ll_id);
            //endregion


            currentInvoice = InvoiceListAdapter.getCurrentInvoice();

            setInfo();


            payment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This screen finishes once payment opens, so it does not stay on the stack
                    // beneath it.
                    Intent intent = new Intent(InvoiceDetailsActivity.this, OnlinePayment.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    //******************************************* Beginning of Set Info Method *******************************************
    public final void setInfo() {
        // Each section below handles a null field on its own, so a partly filled invoice still
        // shows the fields it has.
        if (currentInvoice != null) {
            //region InvoiceTitle
            if (currentInvoice.getInvoiceTitle() != null) {
                invoiceTitle_tv.setText(currentInvoice.getInvoiceTitle());
            } else {
                invoiceTitle_tv.setText(getString(R.string.notDefine));
            }
            //endregion
            //region Amount
            if (currentInvoice.getAmount() != null) {
                // The amount is shown as it is with a fixed currency suffix appended, e.g. 500000
                // becomes 500000 followed by the suffix.
                amount_invoice_tv.setText(currentInvoice.getAmount() + " ریال");
            } else {
                amount_invoice_tv.setText(getString(R.string.notDefine));
            }
            //endregion
            //region Check if the invoice status is paid or not ( set paid if true )
            if (currentInvoice.getIsPaid() != null) {
                if (InvoiceListAdapter.getCurrentInvoice().getIsPaid()) {
                    Log.e("CustomError", "isPaid : true");
                    // Paid: the status text and paid label are shown, and the button row is set to
                    // GONE so it takes no space.
                    paymentStatus_invoice_tv.setVisibility(View.VISIBLE);
                    lbl_Paid.setVisibility(View.VISIBLE);
                    payment_btn.setVisibility(View.INVISIBLE);
                    btnLay_ll.setVisibility(View.GONE);
                } else {
                    Log.e("CustomError", "isPaid : false");
                    // Unpaid: the status text is cleared and the payment button and its row are
                    // shown.
                    paymentStatus_invoice_tv.setText("");
                    payment_btn.setVisibility(View.VISIBLE);
                    btnLay_ll.setVisibility(View.VISIBLE);
                }
            } else {
                Log.e("CustomError", "isPaid : false");
                paymentStatus_invoice_tv.setText("");
                payment_btn.setVisibility(View.VISIBLE);
                btnLay_ll.setVisibility(View.VISIBLE);
            }
            //endregion
            //region Description
            if (currentInvoice.getDescription() != null) {
                description_invoice_tv.setText(currentInvoice.getDescription());
            } else {
                description_invoice_tv.setText(getString(R.string.notDefine));
            }
            //endregion
            //region Cheque
            if (currentInvoice.getChequeNumber() != null) {
                if (currentInvoice.getBankAccountName() != null) {
                    chequeOrAccNumTxt_invoice_tv.setText(" شماره شبا به" + " " + currentInvoice.getBankAccountName() + " " + "واریز نمایید" + " " + ":");
                }
                chequeOrAccNumNum_invoice_tv.setText(currentInvoice.getChequeNumber());
            } else {
                cheque_lay.setVisibility(View.GONE);
            }
            //endregion
            //region CreationData
            if (currentInvoice.getCreationDateTime() != null) {
                // Keeps only the date part before the first T of a date-time string, e.g.
                // dateTtime gives date.
                creationDate_invoice_tv.setText(currentInvoice.getCreationDateTime().substring(0, currentInvoice.getCreationDateTime().indexOf("T")));
            } else {
                creationDate_invoice_tv.setText(getString(R.string.notDefine));
            }
            //endregion
            //region PaymentKind
            if (currentInvoice.getPaymentKind() != null) {
                // True and false choose between two fixed kind labels; null falls back to the
                // placeholder.
                if (currentInvoice.getPaymentKind()) {
                    paymentKind_invoice_tv.setText("مدت دار");
                } else {
                    paymentKind_invoice_tv.setText("یکجا نقد");
                }
            } else {
                paymentKind_invoice_tv.setText(getString(R.string.notDefine));
            }
            //endregion
            //region Text Payment and its value
            if (Boolean.TRUE.equals(currentInvoice.getPaymentKind())) {
                DeadlineOrText_invoice_tv.setText("مهلت پرداخت");
                if (currentInvoice.getPaymentDateTime() != null) {
                    paymentDeadlineOrDate_invoice_tv.setText(currentInvoice.getPaymentDateTime().substring(0, currentInvoice.getPaymentDateTime().indexOf("T")));
                } else {
                    paymentDeadlineOrDate_invoice_tv.setText(getString(R.string.notDefine));
                }
            } else {
                DeadlineOrText_invoice_tv.setText("تاریخ پرداخت");
                if (currentInvoice.getPaymentDateTime() != null) {
                    paymentDeadlineOrDate_invoice_tv.setText(currentInvoice.getPaymentDateTime().substring(0, currentInvoice.getPaymentDateTime().indexOf("T")));
                } else {
                    paymentDeadlineOrDate_invoice_tv.setText(getString(R.string.notDefine));
                }
            }
            //endregion
        }
    }

    //******************************************* End of Set Info Method *******************************************

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // Opens FinancialWebActivity and finishes, in place of the default back behaviour.
        Intent intent = new Intent(InvoiceDetailsActivity.this, FinancialWebActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Returns true when StartActivity.USER is missing: the logged getUserID call throws on null,
     * and the catch returns true before the null check runs.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
        if (StartActivity.USER == null) {
            return true;
        } else {
            return false;
        }
    }
}
