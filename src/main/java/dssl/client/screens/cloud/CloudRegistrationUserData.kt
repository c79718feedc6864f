/*
 * Carries the sign-up form values between Android components as a Parcelable, writing and reading
 * each field in one fixed order.
 */
package dssl.client.screens.cloud

import android.os.Parcel
import android.os.Parcelable

data class CloudRegistrationUserData(
    val name: String,
    val email: String,
    val password: String,
    val region: String,
    val isLegalEntity: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(region)
        // The flag travels as 1 or 0, and createFromParcel treats any nonzero int as true.
        parcel.writeInt(if (isLegalEntity) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CloudRegistrationUserData> {

        /**
         * Reads must follow the order of writeToParcel exactly; the four strings are always
         * written as non-null, so the assertions fail only on a parcel with a different layout.
         */
        override fun createFromParcel(parcel: Parcel): CloudRegistrationUserData =
            CloudRegistrationUserData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<CloudRegistrationUserData?> {
            return arrayOfNulls(size)
        }
    }
}
