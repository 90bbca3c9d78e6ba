/*
 * Holds one staff member's directory record (identity, contact details, department, duty,
 * supervisor, search keywords and flags) as plain fields with getters and setters, and carries it
 * across Android processes as a Parcelable. State, user type and the executive flag are stored as
 * raw ints and converted on each get or set, so the parcel and toString see only the ints. The
 * Parcel constructor and writeToParcel walk the fields in one fixed order and must stay in step.
 * getJob_tags builds a fresh list from the packed job_tag string on every call.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StaffInfo implements Parcelable {
  /**
   * Maps each staff status to the int kept in the state field; that int is what gets parceled, so
   * renumbering a constant changes how parceled records read back.
   */
  public enum StaffState {
    NORMAL(0),
    DISABLE(1),
    DELETED(2);
    private int state;

    StaffState(int state) {
      this.state = state;
    }

    public int getValue() {
      return state;
    }

    /**
     * Linear scan over the constants; an int that matches none, such as 3, yields null rather than
     * an exception, so callers of getState must allow for null. This overloads, and does not
     * replace, the built-in valueOf(String).
     */
    public static StaffState valueOf(int state) {
      for (StaffState staffState : values()) {
        if (state == staffState.state) return staffState;
      }
      return null;
    }
  }

  /**
   * Only name gets the empty-string default here; id, like the other fields without an
   * initializer, starts as null. The Parcel constructor overwrites all these defaults with
   * whatever was written, null included.
   */
  private String id, name = "";
  private String email = "";
  private String portrait_url = "", portrait_big_url = "";
  private String mobile = "";
  private String tel = "";
  private String depart_id = "";
  private String depart_name = "";
  private String company_id = "";
  private String duty_name = "";
  private String managerId;
  private int version;
  private String departPath;
  private String contactAlias;
  /**
   * Raw StaffState value; it is 0 (NORMAL) on a fresh object, so a new StaffInfo is neither
   * disabled nor deleted.
   */
  private int state;
  private String supervisor_id;
  private String supervisor_name;
  /**
   * Raw value behind getUserType and setUserType, converted through UserType on each access.
   */
  private int user_type;
  private int order;
  private String code;
  /**
   * Only 1 reads as executive in isExecutive; any other int that arrives through the parcel reads
   * as not executive.
   */
  private int is_executive;
  /**
   * Exposed through getExtra1 and getExtra2, and vchar_p3 through getExtra3, all separate from the
   * extra string.
   */
  private int int_p1, int_p2;
  private String vchar_p3 = "";
  private String extra = "";
  private String name_keyword_initial;
  private String name_keyword_full;
  private String duty_keyword_initial;
  private String duty_keyword_full;
  private String staff_no;
  /**
   * job_tag holds the packed form parsed by getJob_tags; the two keyword fields are set separately
   * and are not derived from it here.
   */
  private String job_tag, job_tag_keyword_initial, job_tag_keyword_full; // 岗位标签字符串
  /**
   * Returned as-is by getMobileAccess; within this class only the Parcel constructor assigns it.
   */
  private int display_mobile;
  /** 头像挂件URL */
  private String pendantUrl;

  public StaffInfo() {}

  public String getSupervisorId() {
    return supervisor_id;
  }

  public void setSupervisorId(String supervisorId) {
    this.supervisor_id = supervisorId;
  }

  public String getSupervisorName() {
    return supervisor_name;
  }

  public void setSupervisorName(String supervisorName) {
    this.supervisor_name = supervisorName;
  }

  public String getCompanyId() {
    return company_id;
  }

  public void setCompanyId(String companyId) {
    this.company_id = companyId;
  }

  public String getDuty() {
    return duty_name;
  }

  public void setDuty(String duty) {
    this.duty_name = duty;
  }

  public String getDepartmentId() {
    return depart_id;
  }

  public void setDepartmentId(String department_id) {
    this.depart_id = department_id;
  }

  public String getDepartmentName() {
    return depart_name;
  }

  public void setDepartmentName(String department_name) {
    this.depart_name = department_name;
  }

  public String getUserId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPortraitUrl() {
    return portrait_url;
  }

  public String getPortraitBigUrl() {
    return portrait_big_url;
  }

  public void setPortraitUrl(String portraitSmallUrl) {
    this.portrait_url = portraitSmallUrl;
  }

  public void setPortraitBigUrl(String portraitBigUrl) {
    this.portrait_big_url = portraitBigUrl;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getTel() {
    return tel;
  }

  public void setTel(String tel) {
    this.tel = tel;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Compares the raw int, so it still answers when getState would return null for an unknown
   * value.
   */
  public boolean isDeleted() {
    return state == StaffState.DELETED.getValue();
  }

  public String getDepartPath() {
    return departPath;
  }

  public void setDepartPath(String departPath) {
    this.departPath = departPath;
  }

  public String getAlias() {
    return "";
  }

  public void setAlias(String selfAlias) {
    contactAlias = selfAlias;
  }

  public String getManagerId() {
    return managerId;
  }

  public void setManagerId(String managerId) {
    this.managerId = managerId;
  }

  public UserType getUserType() {
    return UserType.valueOf(user_type);
  }

  /**
   * Stores only the enum's int; a null argument throws NullPointerException.
   */
  public void setUserType(UserType userType) {
    user_type = userType.getValue();
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  /**
   * Kept as 1 or 0 so it parcels as a plain int.
   */
  public void setExecutive(boolean executive) {
    is_executive = executive ? 1 : 0;
  }

  public boolean isExecutive() {
    return is_executive == 1;
  }

  public StaffState getState() {
    return StaffState.valueOf(state);
  }

  /**
   * Stores only the enum's int; a null argument throws NullPointerException.
   */
  public void setState(StaffState state) {
    this.state = state.getValue();
  }

  /**
   * Within this class only the Parcel constructor assigns order.
   */
  public int getOrder() {
    return order;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra1) {
    this.extra = extra1;
  }

  public int getExtra1() {
    return int_p1;
  }

  public void setExtra1(int extra1) {
    this.int_p1 = extra1;
  }

  public int getExtra2() {
    return int_p2;
  }

  public void setExtra2(int extra2) {
    this.int_p2 = extra2;
  }

  public String getExtra3() {
    return vchar_p3;
  }

  public void setExtra3(String extra3) {
    this.vchar_p3 = extra3;
  }

  public String getName_keyword_initial() {
    return name_keyword_initial;
  }

  public void setName_keyword_initial(String name_keyword_initial) {
    this.name_keyword_initial = name_keyword_initial;
  }

  public String getName_keyword_full() {
    return name_keyword_full;
  }

  public void setName_keyword_full(String name_keyword_full) {
    this.name_keyword_full = name_keyword_full;
  }

  public String getDuty_keyword_initial() {
    return duty_keyword_initial;
  }

  public void setDuty_keyword_initial(String duty_keyword_initial) {
    this.duty_keyword_initial = duty_keyword_initial;
  }

  public String getDuty_keyword_full() {
    return duty_keyword_full;
  }

  public void setDuty_keyword_full(String duty_keyword_full) {
    this.duty_keyword_full = duty_keyword_full;
  }

  public String getJob_tag_keyword_initial() {
    return job_tag_keyword_initial;
  }

  public void setJob_tag_keyword_initial(String job_tag_keyword_initial) {
    this.job_tag_keyword_initial = job_tag_keyword_initial;
  }

  public String getJob_tag_keyword_full() {
    return job_tag_keyword_full;
  }

  public void setJob_tag_keyword_full(String job_tag_keyword_full) {
    this.job_tag_keyword_full = job_tag_keyword_full;
  }

  /**
   * Parses job_tag of the form count;;;tag;;tag;;... into a new list. For 2;;;a;;b;;c the split on
   * ;;; gives [2, a;;b;;c], the count is 2, the second split gives [a, b, c] and the first two are
   * kept: [a, b]. With no ;; after the count the remainder is added as one tag whatever the count,
   * so 0;;;a gives [a]. A null or empty job_tag, one without ;;;, or one like 3;;; (split drops
   * the trailing empty piece, leaving one element) gives an empty list; the result is never null.
   */
  public List<String> getJob_tags() {
    List<String> list = null;
    try {
      list = new ArrayList<>();
      if (!TextUtils.isEmpty(job_tag)) {
        if (job_tag.contains(";;;")) {
          String[] arr = job_tag.split(";;;");
          if (arr.length > 1) {
            String str = null;
            // Parsed before anything is added, so for a non-numeric count such as x;;;a the list
            // returned from the catch is empty.
            int num = Integer.valueOf(arr[0]);
            str = arr[1];
            if (!TextUtils.isEmpty(str)) {
              if (str.contains(";;")) {
                String[] arr2 = str.split(";;");
                // Stops at the smaller of the count and the number of pieces, so a count above the
                // piece count is harmless and a zero or negative count adds nothing.
                for (int i = 0; i < num && i < arr2.length; ++i) {
                  list.add(arr2[i]);
                }
              } else {
                list.add(str);
              }
            }
          }
        }
      }
    } catch (NumberFormatException e) {
      // 数量格式错误时返回已解析的部分
    }
    return list;
  }

  public void setJob_tag(String job_tag) {
    this.job_tag = job_tag;
  }

  public String getJob_tag() {
    return job_tag;
  }

  public String getStaffNo() {
    return staff_no;
  }

  public void setStaffNo(String staff_no) {
    this.staff_no = staff_no;
  }

  public String getPendantUrl() {
    return pendantUrl;
  }

  public void setPendantUrl(String pendantUrl) {
    this.pendantUrl = pendantUrl;
  }

  public int getMobileAccess() {
    return display_mobile;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, including user_type before
   * supervisor_name; a Parcel carries no field names, so any added or moved field must be mirrored
   * in both methods or every later field is read from the wrong slot.
   */
  protected StaffInfo(Parcel in) {
    id = in.readString();
    name = in.readString();
    email = in.readString();
    portrait_url = in.readString();
    portrait_big_url = in.readString();
    mobile = in.readString();
    tel = in.readString();
    depart_id = in.readString();
    depart_name = in.readString();
    company_id = in.readString();
    duty_name = in.readString();
    managerId = in.readString();
    version = in.readInt();
    departPath = in.readString();
    contactAlias = in.readString();
    state = in.readInt();
    supervisor_id = in.readString();
    user_type = in.readInt();
    supervisor_name = in.readString();
    order = in.readInt();
    code = in.readString();
    is_executive = in.readInt();
    int_p1 = in.readInt();
    int_p2 = in.readInt();
    vchar_p3 = in.readString();
    extra = in.readString();
    name_keyword_initial = in.readString();
    name_keyword_full = in.readString();
    duty_keyword_initial = in.readString();
    duty_keyword_full = in.readString();
    job_tag_keyword_initial = in.readString();
    job_tag_keyword_full = in.readString();
    staff_no = in.readString();
    job_tag = in.readString();
    pendantUrl = in.readString();
    display_mobile = in.readInt();
  }

  /**
   * Lets Android rebuild StaffInfo objects and arrays from a Parcel; createFromParcel delegates to
   * the protected Parcel constructor.
   */
  public static final Creator<StaffInfo> CREATOR =
      new Creator<StaffInfo>() {
        @Override
        public StaffInfo createFromParcel(Parcel in) {
          return new StaffInfo(in);
        }

        @Override
        public StaffInfo[] newArray(int size) {
          return new StaffInfo[size];
        }
      };

  /**
   * 0 means no file descriptors are written into the parcel.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(email);
    dest.writeString(portrait_url);
    dest.writeString(portrait_big_url);
    dest.writeString(mobile);
    dest.writeString(tel);
    dest.writeString(depart_id);
    dest.writeString(depart_name);
    dest.writeString(company_id);
    dest.writeString(duty_name);
    dest.writeString(managerId);
    dest.writeInt(version);
    dest.writeString(departPath);
    dest.writeString(contactAlias);
    // state, user_type and is_executive go out as raw ints, so values that match no enum constant
    // survive the round trip unchanged.
    dest.writeInt(state);
    dest.writeString(supervisor_id);
    dest.writeInt(user_type);
    dest.writeString(supervisor_name);
    dest.writeInt(order);
    dest.writeString(code);
    dest.writeInt(is_executive);
    dest.writeInt(int_p1);
    dest.writeInt(int_p2);
    dest.writeString(vchar_p3);
    dest.writeString(extra);
    dest.writeString(name_keyword_initial);
    dest.writeString(name_keyword_full);
    dest.writeString(duty_keyword_initial);
    dest.writeString(duty_keyword_full);
    dest.writeString(job_tag_keyword_initial);
    dest.writeString(job_tag_keyword_full);
    dest.writeString(staff_no);
    dest.writeString(job_tag);
    dest.writeString(pendantUrl);
    dest.writeInt(display_mobile);
  }

  /**
   * Prints state, user_type and is_executive as their raw ints, not as the converted enum or
   * boolean; null fields print as null.
   */
  @Override
  public String toString() {
    return "StaffInfo{"
        + "id='"
        + id
        + '\''
        + ", name='"
        + name
        + '\''
        + ", email='"
        + email
        + '\''
        + ", portrait_url='"
        + portrait_url
        + '\''
        + ", portrait_big_url='"
        + portrait_big_url
        + '\''
        + ", mobile='"
        + mobile
        + '\''
        + ", tel='"
        + tel
        + '\''
        + ", depart_id='"
        + depart_id
        + '\''
        + ", depart_name='"
        + depart_name
        + '\''
        + ", company_id='"
        + company_id
        + '\''
        + ", duty_name='"
        + duty_name
        + '\''
        + ", managerId='"
        + managerId
        + '\''
        + ", version="
        + version
        + ", departPath='"
        + departPath
        + '\''
        + ", contactAlias='"
        + contactAlias
        + '\''
        + ", state="
        + state
        + ", supervisor_id='"
        + supervisor_id
        + '\''
        + ", user_type="
        + user_type
        + ", supervisor_name='"
        + supervisor_name
        + '\''
        + ", order="
        + order
        + ", code='"
        + code
        + '\''
        + ", is_executive="
        + is_executive
        + ", int_p1="
        + int_p1
        + ", int_p2="
        + int_p2
        + ", vchar_p3='"
        + vchar_p3
        + '\''
        + ", extra='"
        + extra
        + '\''
        + ", name_keyword_initial='"
        + name_keyword_initial
        + '\''
        + ", name_keyword_full='"
        + name_keyword_full
        + '\''
        + ", duty_keyword_initial='"
        + duty_keyword_initial
        + '\''
        + ", duty_keyword_full='"
        + duty_keyword_full
        + '\''
        + ", staff_no='"
        + staff_no
        + '\''
        + ", job_tag='"
        + job_tag
        + '\''
        + ", job_tag_keyword_initial='"
        + job_tag_keyword_initial
        + '\''
        + ", job_tag_keyword_full='"
        + job_tag_keyword_full
        + '\''
        + ", display_mobile="
        + display_mobile
        + ", pendantUrl='"
        + pendantUrl
        + '\''
        + '}';
  }
}
