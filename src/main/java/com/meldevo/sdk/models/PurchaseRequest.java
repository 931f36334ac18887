package com.meldevo.sdk.models;

/**
 * Plain holder for a user's profile fields. setProfile fills seven of them; gender, birthday and
 * nickname have their own setters. It also carries one purchase: setDetails takes showIAP's values,
 * and Play's token and order id and the server's purchase id are added as the purchase goes on.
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
  private String productId;
  private String orderId;
  private String remarks;
  private String amount;
  private String serverId;
  private String roleId;
  private String cpDefined;
  private String couponCode = "";
  private String purchaseToken = "";
  private String purchaseId = "";

  /**
   * Takes showIAP's values in its order: product id, the game's order number, subject, price,
   * server id, role id and the game's own extra data.
   */
  public void setDetails(String productId, String orderId, String remarks, String amount, String serverId, String roleId, String cpDefined) {
    this.productId = productId;
    this.orderId = orderId;
    this.remarks = remarks;
    this.amount = amount;
    this.serverId = serverId;
    this.roleId = roleId;
    this.cpDefined = cpDefined;
  }

  public String getProductId() {
    return productId;
  }

  /**
   * The signed-in user's access token, which the server checks the purchase against.
   */
  public String getToken() {
    return SDKUtil.getAccessToken();
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getRoleId() {
    return roleId;
  }

  public String getCpDefined() {
    return cpDefined;
  }

  public String getRemarks() {
    return remarks;
  }

  public String getCouponCode() {
    return couponCode;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public void setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public String getPurchaseId() {
    return purchaseId;
  }

  public void setPurchaseId(String purchaseId) {
    this.purchaseId = purchaseId;
  }

  /**
   * The purchase's values as one line of text, for error reports.
   */
  public String getPurchaseInfo() {
    return "productId=" + productId + ";orderId=" + orderId + ";remarks=" + remarks + ";amount=" + amount
            + ";serverId=" + serverId + ";roleId=" + roleId + ";cpDefined=" + cpDefined
            + ";purchaseId=" + purchaseId + ";purchaseToken=" + purchaseToken;
  }

  public String getStatus() {
    return status;
  }
  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * Reports a purchase either through onPurchaseSuccess, with the receipt message, or through
   * onPurchaseFailed with a code, a message and extra text.
   */
  public interface PurchaseCallback {
    public void onPurchaseSuccess(String receiptData);
    public void onPurchaseFailed(int webCode, String msg, String extra);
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
