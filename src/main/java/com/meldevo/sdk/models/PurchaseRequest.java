package com.meldevo.sdk.models;

/**
 * Plain holder for a user's profile fields. setProfile fills seven of them; gender, birthday and
 * nickname have their own setters.
 */
public class PurchaseRequest {

  private String userId;
  private String displayName;
  private String email;
  private String phone;
  private String address;
  private String country;
  private String nickname;
  private String gender;
  private String birthday;
  private String status;
  public String getStatus() {
    return status;
  }
  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * Reports a purchase either through onResult, with transaction id, product id and signature, or
   * through onError with a message.
   */
  public interface PurchaseCallback {
    public void onResult(int transactionID, String productID, String signature);
    public void onError(String error);
  }

  public void setProfile(String userId, String displayName, String email, String phone, String address, String country, String status) {
    this.userId = userId;
    this.displayName = displayName;
    this.email = email;
    this.phone = phone;
    this.address = address;
    this.country = country;
    this.status = status;
  }

    public String getDisplayName() {
        return displayName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getEmail() {
        return email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getUserId() {
        return userId;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getNickname() {
        return nickname;
    }
}
