/*
 * Builds a member-card XML request from credentials and a radius held in string resources, plus
 * per-call paging, search and location values. It posts the request to the member-card URL and
 * parses the reply into the caller's chosen XML list type. responseStringForRequest turns HTTP
 * failures into null, and the parse step turns parse failures into an empty list.
 */
package com.calravel.pra.memberbenefits.api;

import android.util.Log;

import com.annimon.stream.Exceptional;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.serialization.SerDes;
import com.calravel.commons.serialization.simplexml.XmlList;

import java.util.ArrayList;

public class MemberBenefitsApi {
    private static final String TAG = MemberBenefitsApi.class.getSimpleName();

    private final String mSecureCode;
    private final String mAccessKey;
    private final String mRadius;

    public MemberBenefitsApi() {
        super();

        // Read once per instance from string resources and reused by every request call.
        mSecureCode = Res.str(R.string.memberCardSecureCode);
        mAccessKey = Res.str(R.string.memberCardAccessKey);
        mRadius = Res.str(R.string.memberCardRadius);
    }

    public <T> ArrayList<T> request(final String action,
                                    final String category,
                                    final int offset,
                                    final int length,
                                    final String keyword,
                                    final String latitude,
                                    final String longitude,
                                    final Class<? extends XmlList<T>> clsObj) {
        final MemberCardRequest benefitsObj = new MemberCardRequest();
        benefitsObj.securecode = mSecureCode;
        benefitsObj.access_key = mAccessKey;
        benefitsObj.radius = mRadius;
        benefitsObj.longitude = longitude;
        benefitsObj.latitude = latitude;
        benefitsObj.action = action;
        // Paging values are sent as decimal text: offset 20 and length 10 become "20" and "10",
        // with the length carried in maxrecords.
        benefitsObj.offset = String.valueOf(offset);
        benefitsObj.maxrecords = String.valueOf(length);
        benefitsObj.category = category;
        benefitsObj.keyword = keyword;

        final String serializedRequestBody = SerDes.XML.get().serialize(benefitsObj);
        final String response = responseStringForRequest(Res.str(R.string.memberCardUrl), serializedRequestBody);
        // If the response is null after a failed request, or deserializing or copying throws, the
        // exception is logged and an empty list is returned.
        return Exceptional
                .of(() -> new ArrayList<>(SerDes.XML.get()
                        .deserialize(response, clsObj)
                        .getData()))
                .ifException(e -> Log.e(TAG, "Error while parsting MemberBenefits", e))
                .getOrElse(ArrayList::new);
    }

    private static String responseStringForRequest(
            final String urlString, final String data)
    {
        try {
            return Httpx.request(urlString)
                    .post(Httpx.MEDIA_TYPE_XML, data)
                    .withLogs()
                    .execute()
                    .body()
                    .string();
        } catch (Exception e) {
            Log.e(TAG, "Unable to make request", e);
            // Any exception from building, sending or reading the response ends here, and request
            // hands this null to its parse step.
            return null;
        }
    }
}
