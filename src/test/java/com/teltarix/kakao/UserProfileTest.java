/*
 * Checks how UserProfile reads fields from a PartnerUser from the Kakao SDK, and that PartnerUser
 * with its nested PartnerAccount survives a Parcel round trip. The two constants fill the SDK
 * constructors by position, so they depend on the parameter order of those classes.
 */
package com.teltarix.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import com.kakao.sdk.partner.user.model.PartnerAccount;
import com.kakao.sdk.partner.user.model.PartnerUser;
import com.kakao.sdk.user.model.AgeRange;
import com.kakao.sdk.user.model.Gender;
import com.kakao.sdk.user.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * The nickname and thumbnail path that UserProfile reports come from the Profile given here.
     */
    private static final PartnerAccount ACCOUNT = new PartnerAccount(
            true, new Profile("Nick", "thumb.png", "profile.png"), false, true, null, "nick@example.com",
            null, AgeRange.AGE_20_ABOVE, null, "1990", null, "0101", "SOLAR", null, Gender.FEMALE,
            null, "ci", new Date(1000), null, "Legal", null, "19900101", null, Gender.MALE,
            null, "+82 10", true, "display", null, false, 77L, null);

    /**
     * Besides id 42 and a "level" property, the second map supplies the uuid and both counts as
     * strings.
     */
    private static final PartnerUser USER = new PartnerUser(
            42L, Map.of("level", "3"), ACCOUNT, "group", false,
            Map.of("uuid", "u-1", "remaining_invite_count", "4", "remaining_group_msg_count", "9"),
            new Date(2000), null);

    @Test
    public void profileFromPartnerUser() {
        UserProfile profile = new UserProfile(USER);
        assertEquals(42L, profile.getId());
        assertEquals("Nick", profile.getNickname());
        assertEquals("thumb.png", profile.getThumbnailImagePath());
        assertEquals("u-1", profile.getUUID());
        // The counts are stored as the strings "4" and "9" and are read back as the ints 4 and 9.
        assertEquals(4, profile.getRemainingInviteCount());
        assertEquals(9, profile.getRemainingGroupMsgCount());
        assertFalse(profile.hasSignedUp());
        assertEquals("3", profile.getProperty("level"));

        // a partner map without the counts keeps the uuid, and the counts at 0
        UserProfile uuidOnly = new UserProfile(new PartnerUser(42L, null, ACCOUNT, "group", null, Map.of("uuid", "u-2"), new Date(2000), null));
        assertEquals("u-2", uuidOnly.getUUID());
        assertEquals(0, uuidOnly.getRemainingInviteCount());
    }

    @Test
    public void partnerUserAndAccountThroughParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(USER, 0);
        // The position is reset to 0 after writing so that reading starts at the beginning of the
        // data.
        parcel.setDataPosition(0);
        PartnerUser read = parcel.readParcelable(PartnerUser.class.getClassLoader());
        parcel.recycle();
        // Equality covers the user and also the nested account, so a field lost inside the account
        // fails the second check.
        assertEquals(USER, read);
        assertEquals(ACCOUNT, read.getKakaoAccount());
    }
}
