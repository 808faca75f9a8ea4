package ir.brabetix.madyar.Entities;

/**
 * One news item as NewsAPI/GetNews sends it. Image is a path relative to the base URL.
 */
public class News {

    public int ID;
    public String Title;
    public String Content;
    public String SendingDate;
    public String Image;

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public String getSendingDate() {
        return SendingDate;
    }

    public String getImage() {
        return Image;
    }
}
