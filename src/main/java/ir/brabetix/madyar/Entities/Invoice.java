package ir.brabetix.madyar.Entities;

/**
 * One invoice. Dates are ISO text with a "T" before the time; PaymentKind true is an instalment
 * invoice, false a one-off cash payment.
 */
public class Invoice {

    public String InvoiceTitle;
    public Long Amount;
    public Boolean IsPaid;
    public String Description;
    public String ChequeNumber;
    public String BankAccountName;
    public String CreationDateTime;
    public Boolean PaymentKind;
    public String PaymentDateTime;

    public String getInvoiceTitle() {
        return InvoiceTitle;
    }

    public Long getAmount() {
        return Amount;
    }

    public Boolean getIsPaid() {
        return IsPaid;
    }

    public String getDescription() {
        return Description;
    }

    public String getChequeNumber() {
        return ChequeNumber;
    }

    public String getBankAccountName() {
        return BankAccountName;
    }

    public String getCreationDateTime() {
        return CreationDateTime;
    }

    public Boolean getPaymentKind() {
        return PaymentKind;
    }

    public String getPaymentDateTime() {
        return PaymentDateTime;
    }
}
