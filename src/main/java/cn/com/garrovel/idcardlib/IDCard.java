/*
 * Holds the fields read from an ID card as plain properties: each setter stores its value as given
 * and each getter returns it, with no parsing, checking or formatting.
 */
package cn.com.garrovel.idcardlib;

import android.graphics.Bitmap;

/**
 * The holder data read from an ID card: the text fields as the card gives them, and the photo.
 */
public class IDCard {
    /**
     * Every field starts null and stays null until its setter runs.
     */
    private String name;
    private String sex;
    private String nationality;
    private String birthday;
    private String address;
    /**
     * Kept as a string, so leading zeros and any letters in the number stay as read.
     */
    private String idNumber;
    private String authority;
    /**
     * The birthday and validity dates are text; nothing here parses or compares them.
     */
    private String validFrom;
    private String validTo;
    /**
     * Holds the bitmap passed to setPhoto itself, not a copy.
     */
    private Bitmap photo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
