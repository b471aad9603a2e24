/*
 * A mutable bean for a coupon that the create and edit screens fill one setter at a time and read
 * back through matching getters. No setter checks a value or links one field to another.
 */
package co.valmera.app.data.model.coupon;

import com.google.gson.JsonArray;

/**
 * A coupon as the create and edit steps fill it in and send it to the backend: discount and
 * validity (step 1), name, code and limits (step 2), and the log of the course choices (step 3).
 * -1 stands for unlimited (end, limits) and for no maximum discount.
 */
public class CouponCreateModel {
    private String discountType;
    private String creditMode;
    /**
     * Boxed, so an amount not entered yet stays null and is told apart from a real zero.
     */
    private Float amount;
    private Float maxAmount;
    private String startDateTime;
    private String endDateTime;
    private Float minimumCartValueAllowed;
    private Boolean active;
    private String name;
    private String code;
    private String couponType;
    private boolean applicableToAllStudents;
    private boolean isApplicableToAllCourses;
    /**
     * Primitive, so a coupon never given a limit carries 0 here, not the -1 that means unlimited;
     * the same holds for userLimit.
     */
    private int totalLimit;
    private int userLimit;
    private boolean isVisible;
    /**
     * The course choices are kept as a raw Gson array, so they go out in whatever shape the caller
     * builds. The getter hands back this same array object, so changes made through it show in the
     * model.
     */
    private JsonArray appliedFiltersCourses;

    public String getDiscountType() { return discountType; }
    public void setDiscountType(String discountType) { this.discountType = discountType; }
    public String getCreditMode() { return creditMode; }
    public void setCreditMode(String creditMode) { this.creditMode = creditMode; }
    public Float getAmount() { return amount; }
    public void setAmount(Float amount) { this.amount = amount; }
    public Float getMaxAmount() { return maxAmount; }
    public void setMaxAmount(Float maxAmount) { this.maxAmount = maxAmount; }
    public String getStartDateTime() { return startDateTime; }
    public void setStartDateTime(String startDateTime) { this.startDateTime = startDateTime; }
    public String getEndDateTime() { return endDateTime; }
    public void setEndDateTime(String endDateTime) { this.endDateTime = endDateTime; }
    public Float getMinimumCartValueAllowed() { return minimumCartValueAllowed; }
    public void setMinimumCartValueAllowed(Float value) { this.minimumCartValueAllowed = value; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCouponType() { return couponType; }
    public void setCouponType(String couponType) { this.couponType = couponType; }
    /**
     * Unlike the other boolean flags, this one is read through a get-prefixed getter rather than
     * an is-prefixed one.
     */
    public boolean getApplicableToAllStudents() { return applicableToAllStudents; }
    public void setApplicableToAllStudents(boolean value) { this.applicableToAllStudents = value; }
    /**
     * The field and getter both carry the is prefix while the setter drops it, so bean-style
     * access sees the property as applicableToAllCourses.
     */
    public boolean isApplicableToAllCourses() { return isApplicableToAllCourses; }
    public void setApplicableToAllCourses(boolean value) { this.isApplicableToAllCourses = value; }
    public int getTotalLimit() { return totalLimit; }
    public void setTotalLimit(int totalLimit) { this.totalLimit = totalLimit; }
    public int getUserLimit() { return userLimit; }
    public void setUserLimit(int userLimit) { this.userLimit = userLimit; }
    /**
     * By bean rules this pair makes a property named visible, while the field itself is named
     * isVisible.
     */
    public boolean isVisible() { return isVisible; }
    public void setVisible(boolean visible) { this.isVisible = visible; }
    public JsonArray getAppliedFiltersCourses() { return appliedFiltersCourses; }
    public void setAppliedFiltersCourses(JsonArray value) { this.appliedFiltersCourses = value; }
}
