/*
 * An abstract adapter base whose static getCurrentInvoice always returns null.
 */
package ir.brabetix.madyar.Adapters;

import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Entities.Invoice;

public abstract class InvoiceListAdapter extends RecyclerView.Adapter {

    public static Invoice getCurrentInvoice() {
        return null;
    }
}
