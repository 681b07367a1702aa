package com.teltarix.kakao;

import android.os.Parcel;

import com.kakao.sdk.partner.user.model.PartnerAccount;
import com.kakao.sdk.partner.user.model.PartnerUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one user's profile, built either from a Parcel or from a PartnerUser; parts missing from
 * the source leave fields null or 0.
 */
public class UserProfile {
    private String nickname;
    private String thumbnailImagePath;
    private String profileImagePath;
    private long id;            // User ID
    private String uuid;      // 파트너 정보의 uuid 값

    private long serviceUserId;    // 서비스 사용자 ID
    private int remainingInviteCount;    // 남은 초대 횟수
    private int remainingGroupMsgCount;    // 친구에게 보낼 수 있는 남은 메시지 수
    private boolean hasSignedUp = true; // 앱 가입 여부
    private Map<String, String> properties = new HashMap<>();


    /**
     * Reads fields in this fixed order, so the parcel must have been written in exactly the same
     * order or values shift into the wrong fields.
     */
    public UserProfile(Parcel p) {
        id = p.readLong();
        nickname = p.readString();
        thumbnailImagePath = p.readString();
        profileImagePath = p.readString();
        uuid = p.readString();
        serviceUserId = p.readLong();
        remainingInviteCount = p.readInt();
        remainingGroupMsgCount = p.readInt();
        // The sign-up flag travels as an int: only 1 means true.
        hasSignedUp = (p.readInt() == 1);
        // Entries are added into the empty map created at the field.
        p.readMap(properties, getClass().getClassLoader());
    }

    public UserProfile(PartnerUser partnerUser) {
        id = partnerUser.getId();
        PartnerAccount account = partnerUser.getKakaoAccount();
        if (account != null) {
            if (account.getProfile() != null) {
                nickname = account.getProfile().getNickname();
                thumbnailImagePath = account.getProfile().getThumbnailImageUrl();
                profileImagePath = account.getProfile().getProfileImageUrl();
            }
            // serviceUserId ends up 0 in this constructor whether or not an account exists.
            serviceUserId = 0;
        }

        // When the flag is absent, hasSignedUp keeps its default of true.
        Boolean has_signed_up = partnerUser.getHasSignedUp();
        if (has_signed_up != null) {
            hasSignedUp = has_signed_up.booleanValue();
        }

        Map<String, String> forPartner = partnerUser.getForPartner();
        if (forPartner != null) {
            uuid = forPartner.get("uuid");
            // A missing count key leaves that count at 0; Integer.parseInt throws
            // NumberFormatException for one that is not numeric.
            if (forPartner.get("remaining_invite_count") != null) {
                remainingInviteCount = Integer.parseInt(forPartner.get("remaining_invite_count"));
            }
            if (forPartner.get("remaining_group_msg_count") != null) {
                remainingGroupMsgCount = Integer.parseInt(forPartner.get("remaining_group_msg_count"));
            }
        }

        if (partnerUser.getProperties() != null) {
            // Otherwise properties stays the empty map, so getProperties does not return null
            // here.
            properties = partnerUser.getProperties();
        }
    }

    /**
     * 초대할 수 있는 남은 횟수를 반환한다.
     *
     * @return 남은 초대 횟수
     */
    public int getRemainingInviteCount() {
        return remainingInviteCount;
    }

    /**
     * 친구에게 보낼 수 있는 메시지 수를 반환한다.
     *
     * @return 친구에게 보낼 수 있는 남은 메시지 수
     */
    public int getRemainingGroupMsgCount() {
        return remainingGroupMsgCount;
    }

    /**
     * User Property Map 을 반환한다.
     *
     * @return {@link Map}
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * User Property 값을 반환한다.
     *
     * @param key
     * @return property value
     */
    public String getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    /**
     * 사용자의 닉네임을 반환한다.
     *
     * @return 사용자의 닉네임
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * 사용자의 프로필 썸네일 이미지 주소를 반환한다.
     *
     * @return 사용자의 프로필 썸네일 이미지 주소
     */
    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    /**
     * 사용자의 프로필 이미지 주소를 반환한다.
     *
     * @return 사용자의 프로필 이미지 주소
     */
    public String getProfileImagePath() {
        return profileImagePath;
    }

    /**
     * 카카오에서 발급해 주는 사용자의 ID 를 반환한다.
     *
     * @return 카카오에서 발급해 주는 사용자의 ID
     */
    public long getId() {
        return id;
    }

    /**
     * 파트너 정보의 uuid 값을 반환한다.
     *
     * @return uuid 값
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * 서비스 사용자 ID 를 반환한다.
     *
     * @return 서비스 사용자 ID
     */
    public long getServiceUserId() {
        return serviceUserId;
    }

    /**
     * 사용자의 앱 가입 여부를 반환한다.
     *
     * @return 앱 가입 여부
     */
    public boolean hasSignedUp() {
        return hasSignedUp;
    }

    @Override
    public String toString() {
        // The uuid is printed under the label "code".
        return "UserProfile{" +
                "nickname='" + nickname + '\'' +
                ", thumbnailImagePath='" + thumbnailImagePath + '\'' +
                ", profileImagePath='" + profileImagePath + '\'' +
                ", code='" + uuid + '\'' +
                ", serviceUserId='" + serviceUserId + '\'' +
                ", remainingInviteCount='" + remainingInviteCount + '\'' +
                ", remainingGroupMsgCount='" + remainingGroupMsgCount + '\'' +
                ", hasSignedUp='" + hasSignedUp + '\'' +
                ", properties=" + properties +
                '}';
    }
}
