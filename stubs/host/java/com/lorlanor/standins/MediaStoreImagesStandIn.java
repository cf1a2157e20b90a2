// A stand-in written for this project: Robolectric's own shadow of MediaStore.Images.Media
// answers getBitmap with a fixed 100x100 picture, whatever the Uri holds. This Robolectric shadow
// takes its place for the tests and the start (registered by `shadows=` in
// src/test/resources/robolectric.properties): getBitmap decodes the Uri's content, read through
// the ContentResolver.
package com.lorlanor.standins;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class MediaStoreImagesStandIn {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
