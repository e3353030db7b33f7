/*
 * Static helpers that write into an array the caller supplies instead of allocating one, and leave
 * any fourth entry untouched, so homogeneous x, y, z, w points can be passed directly.
 */
package com.blogspot.prilatro.common;

//Vector helpers on the x, y and z entries of their arrays
public class Vector
{
    //out = a - b
    public static void minus(float[] a, float[] b, float[] out)
    {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    //out = u x v
    public static void crossProduct(float[] u, float[] v, float[] out)
    {
        // out must not be u or v, because out[0] is written before out[1] and out[2] read u[0] and
        // v[0].
        out[0] = u[1] * v[2] - u[2] * v[1];
        out[1] = u[2] * v[0] - u[0] * v[2];
        out[2] = u[0] * v[1] - u[1] * v[0];
    }

    //a . b
    public static float dot(float[] a, float[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    //out = r * v
    public static void scalarProduct(float r, float[] v, float[] out)
    {
        out[0] = r * v[0];
        out[1] = r * v[1];
        out[2] = r * v[2];
    }

    //out = a + b
    public static void addition(float[] a, float[] b, float[] out)
    {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        out[2] = a[2] + b[2];
    }
}
