/*
 * One message record. It holds the fields set by the constructor or filled from data, plus local
 * playback and transfer state: media type, duration, voice position, pause and seek-drag flags, a
 * transfer status, and whether a download was tried. Getters and setters read and write these
 * fields directly; getSender and getFromCurrentUserID return the same field.
 */
package ir.brabetix.madyar.Entities;

public class Message {

    public String Message;
    public int FromCurrentUserID;
    /**
     * A boxed Boolean. The constructor always sets it, but if it is null, getDelivered throws
     * NullPointerException when unboxing.
     */
    public Boolean Delivered;
    public int MessageSentStatus;
    public String SendingDate;
    public String path;
    public String FullName;
    public int ID;
    public int Progress;

    public enum Type {
        VOICE, VIDEO, OTHER
    }

    public enum Status {
        UPLOADING, DOWNLOADING, DOWNLOADED, SHOULD_UPLOAD, SHOULD_DOWNLOAD
    }

    /**
     * Local state with defaults: type OTHER, duration 0, voicePosition -1 and the flags false.
     * status stays null until setStatus is called.
     */
    public Type type = Type.OTHER;
    public int duration = 0;
    public int voicePosition = -1;
    public boolean isPaused = false;
    public boolean isDraggingVoiceSeekBar = false;
    public Status status;
    public boolean didTryToDownload = false;

    /**
     * ID, path, FullName and Progress keep their defaults, 0 or null, until they are assigned
     * separately.
     */
    public Message(String message, int fromCurrentUserID, String sendingDate, int messageSentStatus, boolean delivered) {
        this.Message = message;
        this.FromCurrentUserID = fromCurrentUserID;
        this.SendingDate = sendingDate;
        this.MessageSentStatus = messageSentStatus;
        this.Delivered = delivered;
    }

    public int getId() {
        return ID;
    }

    public int getFromCurrentUserID() {
        return FromCurrentUserID;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getSendingDate() {
        return SendingDate;
    }

    public void setSendingDate(String sendingDate) {
        SendingDate = sendingDate;
    }

    public String getMessage() {
        return Message;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public int getSender() {
        return FromCurrentUserID;
    }

    public boolean getDelivered() {
        return Delivered;
    }

    public void setSender(int sender) {
        this.FromCurrentUserID = sender;
    }

    public String getFullName() {
        return FullName;
    }

    public int getMessageSentStatus() {
        return MessageSentStatus;
    }

    public void setMessageSentStatus(int messageSentStatus) {
        MessageSentStatus = messageSentStatus;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
