package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Test-side host: does under Robolectric what the device would do for the app.
 */
final class DeviceHost {
    private DeviceHost() {
    }

    /**
     * Tells the shadow MediaPlayer about every shipped audio asset, with its real duration, as
     * the device's decoder would know it.
     */
    static void registerAudioAssets(Context context) throws IOException {
        // An asset's descriptor is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String folder : new String[] {"Audio625787", "Audio625788"}) {
            for (String name : context.getAssets().list(folder)) {
                AssetFileDescriptor fd = context.getAssets().openFd(folder + "/" + name);
                InputStream in = fd.createInputStream();
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(oggDurationMillis(readAll(in)), 0));
                in.close();
                fd.close();
            }
        }
    }

    /**
     * Lets the shadow MediaPlayer play a remote address for the given time.
     */
    static void registerUrl(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * An Ogg Vorbis file's length: the last page's granule position over the sample rate of the
     * identification header.
     */
    private static int oggDurationMillis(byte[] data) {
        int rate = 0;
        long granule = 0;
        for (int i = 0; i + 27 < data.length; ++i) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                granule = littleEndian(data, i + 6, 8);
            } else if (rate == 0 && data[i] == 1 && new String(data, i + 1, 6).equals("vorbis")) {
                rate = (int) littleEndian(data, i + 12, 4);
            }
        }
        return (int) (granule * 1000 / rate);
    }

    private static long littleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; --i) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
