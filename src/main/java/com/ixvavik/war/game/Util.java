/*
 * Static helpers for building and reading byte lists, bit tests, array search, 2D distance and
 * angle geometry, and ARGB color blending.
 */
package com.ixvavik.war.game;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.util.List;

public class Util {
    public static void addInteger(List<Byte> data, int value) {
        // ByteBuffer writes big-endian, so 258 appends 0, 0, 1, 2, and getInteger reads the bytes
        // back in the same order.
        byte[] bytes = ByteBuffer.allocate( 4 ).putInt(value).array();
        for ( int i = 0; i < bytes.length; i++ )
            data.add( bytes[i] );
    }

    public static int getInteger(byte[] data, int o) {
        // Reads the four bytes starting at offset o; wrap throws IndexOutOfBoundsException if
        // fewer than four bytes remain after o.
        return ByteBuffer.wrap(data, o, 4).getInt();
    }

    public static int[] toIntArray(List<Integer> data) {
        int[] dataOut = new int[data.size()];
        for ( int i = 0; i < dataOut.length; i++ )
            dataOut[i] = data.get(i);
        return dataOut;
    }

    public static byte[] toByteArray(List<Byte> data) {
        byte[] dataOut = new byte[data.size()];
        for (int i = 0; i < dataOut.length; i++)
            dataOut[i] = data.get(i);
        return dataOut;
    }

    public static boolean masked(int value, int mask) {
        // True when value and mask share a set bit. For example, value 3 with mask 2 gives 2, so
        // the result is true.
        return (value & mask) > 0;
    }

    public static int linearSearch(Object[] haystack, Object needle) {
        for ( int i = 0; i < haystack.length; i++ ) {
            if ( haystack[i].equals( needle ) )
                return i;
        }
        return -1;
    }

    public static boolean circleHit( PointF p1, PointF p2, float r ) {
        return circleHit( p1.x, p1.y, p2.x, p2.y, r );
    }

    public static boolean circleHit( float x1, float y1, float x2, float y2, float r ) {
        float distanceSq = distanceSquared( x1, y1, x2, y2 );
        // The comparison is strict, so a point exactly at distance r does not count as a hit.
        return distanceSq < r * r;
    }

    private static float distanceSquared( float x1, float y1, float x2, float y2 ) {
        float dx = x1 - x2;
        // The operand order is reversed compared with dx, which has no effect because both
        // differences are squared.
        float dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    public static float distance( float x1, float y1, float x2, float y2 ) {
        return (float) Math.sqrt( distanceSquared( x1, y1, x2, y2 )  );
    }

    public static float distance( PointF p1, PointF p2 ) {
        return distance( p1.x, p1.y, p2.x, p2.y );
    }

    public static float angle( PointF p1, PointF p2 ) {
        return angle( p1.x, p1.y, p2.x, p2.y );
    }

    /**
     * Returns a bearing in radians in [0, 2π), measured clockwise from straight up in screen
     * coordinates where y grows downward. A second point to the right gives π/2 and one below
     * gives π. With dx = -1 and dy = 1, the result is atan(-1) + 2π = 7π/4.
     */
    public static float angle( float x1, float y1, float x2, float y2 ) {
        float angle;
        float dx = x2 - x1;
        float dy = y1 - y2;
        // This branch avoids dividing by zero. Coincident points also land here with dx = 0 and
        // give 3π/2.
        if ( dy == 0.0f ) {
            if ( dx > 0.0f )
                angle = (float)( .5 * Math.PI );
            else
                angle = (float) (1.5 * Math.PI);
        } else { // dy != 0.0f
            angle = (float) Math.atan(dx / dy);
            if (dy < 0.0f)
                angle += Math.PI;
            if (angle < 0)
                angle += 2 * Math.PI;
        }
        return angle;
    }

    public static int colorBlend(int color1, int color2, float weight ) {
        // Each channel is interpolated linearly and truncated: weight 0 gives color1 and weight 1
        // gives color2. Blending 0xFF000000 with 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F.
        int a = (int) (((color1 & 0xFF000000)>>>24) * (1.0f - weight) + ((color2 & 0xFF000000)>>>24) * weight);
        int r = (int) (((color1 & 0x00FF0000)>>16 ) * (1.0f - weight) + ((color2 & 0x00FF0000)>>16 ) * weight);
        int g = (int) (((color1 & 0x0000FF00)>>8  ) * (1.0f - weight) + ((color2 & 0x0000FF00)>>8  ) * weight);
        int b = (int) (((color1 & 0x000000FF)) * (1.0f - weight) + ((color2 & 0x000000FF)) * weight);
        return a<<24 | r<<16 | g<<8 | b;
    }
}
