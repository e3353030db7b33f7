package com.blogspot.prilatro.common;

import android.util.Log;

import java.util.Arrays;

//Universal Intersection function for Triangles and Rays
//Output -1 : Degenerated Triangle
//Output 0 : No Intersection
//Output 1 : Yes Intersection
//Output 2 : Ray coincided with Triangle
public class Triangle
{
    public float[] V0;
    public float[] V1;
    public float[] V2;

    /**
     * Bound on |n·dir| below which the ray counts as parallel to the plane.
     */
    private static final float SMALL_NUM = 0.00000001f;

    //Default Constructor
    public Triangle(float[] v0, float[] v1, float[] v2)
    {
        V0 = v0;
        V1 = v1;
        V2 = v2;
    }

    //Main Intersection Function
    public static int intersectRayAndTriangle(RayCast R, Triangle T,float[] I)
    {
        int valid = 0;      //Valid intersection
        float[] u = new float[3];
        float[] v = new float[3];
        float[] w = new float[3];
        float[] w0 = new float[3];
        float[] dir = new float[3];
        float[] n = new float[3];
        
        //Get vectors from points on triangle
        Vector.minus(T.V1, T.V0, u);
        Vector.minus(T.V2, T.V0, v);

        //Get Cross product
        Vector.crossProduct(u, v, n);

        //This means that triangle is degenerated
        if (Arrays.equals(n, new float[] { 0, 0, 0 }))
        {
            // Only an exactly zero normal counts as degenerate; nearly degenerate triangles go on
            // and can give NaN below.
            valid = -1;
        }
        else
        {
            //Get arrow to ray direction
            Vector.minus(R.P1, R.P0, dir);
            Vector.minus(R.P0, T.V0, w0);

            // The ray meets the plane at P0 + r*dir with r = a/b.
            float a = -Vector.dot(n, w0);
            float b = Vector.dot(n, dir);

            //Is ray parallel to the plane?
            if (Math.abs(b) < SMALL_NUM)
            {
                //Ray in the plane
                if (a == 0)
                {
                    valid = 2;
                }
                //Ray no intersection possible
                else
                {
                    valid = 0;
                }

            }
            //Plane is behind the ray origin
            else if ((a / b) < 0)
            {
                // Only r < 0 is rejected, so hits beyond P1 still count.
                valid = 0;
            }
            else
            {
                //Calculate parametric value
                float r = a / b;

                float[] scalar_result = new float[3];
                float[] tempI = new float[3];

                Vector.scalarProduct(r, dir,scalar_result);
                Vector.addition(R.P0, scalar_result, tempI);

                I[0] = tempI[0];
                I[1] = tempI[1];
                I[2] = tempI[2];

                //Inside Plane so do point in triangle test
                {
                    float uu = Vector.dot(u, u);
                    float uv = Vector.dot(u, v);
                    float vv = Vector.dot(v, v);

                    //Construct Vector from V0 to intersection point
                    Vector.minus(I, T.V0, w);

                    //Dot products
                    float wu = Vector.dot(w, u);
                    float wv = Vector.dot(w, v);

                    //get and test parametric coords
                    float D = uv * uv - uu * vv;
                    // s and t are the hit's coordinates along u and v; it is inside only when s >
                    // 0, t > 0 and s + t < 1, so edges count as outside. E.g. V0 (0,0,0), V1
                    // (1,0,0), V2 (0,1,0) and I (0.25,0.5,0) give D = -1, s = 0.25, t = 0.5.
                    float s = (uv * wv - vv * wu) / D;
                    if (s <= 0.0f || s >= 1.0f) {
                        //I is outside
                        valid = 0;
                    } else {
                        float t = (uv * wu - uu * wv) / D;
                        if (t <= 0.0f || (s + t) >= 1.0f) {
                            //I is outside
                            valid = 0;
                        } else {
                            //I is in Triangle
                        	if (Float.isNaN(s) || Float.isNaN(t))
                        	{
                        		// A NaN s or t fails every comparison above, so it is caught only
                        		// here.
                        		Log.d("RayCast", "Captured NaN Corner Case");
                        		valid = 0;
                        	}
                        	else if (Float.isInfinite(s) || Float.isInfinite(t))
                        	{
                        		Log.d("RayCast", "Captured Infinity Corner Case");
                        		valid = 0;
                        	}
                        	else
                        	{
                                valid = 1;

                       	        Log.d("RayCast","Raycast Point 0 = "+R.P0[0]+" "+R.P0[1]+" "+R.P0[2]+" "+R.P0[3]);
                       	        Log.d("RayCast","Raycast Point 1 = "+R.P1[0]+" "+R.P1[1]+" "+R.P1[2]+" "+R.P1[3]);
                       	        Log.d("RayCast","Raycast = "+R.ray[0]+" "+R.ray[1]+" "+R.ray[2]+" "+R.ray[3]);

                       	        Log.d("RayCast","Triangle Vertex 0 = "+T.V0[0]+" "+T.V0[1]+" "+T.V0[2]+" "+T.V0[3]);
                       	        Log.d("RayCast","Triangle Vertex 1 = "+T.V1[0]+" "+T.V1[1]+" "+T.V1[2]+" "+T.V1[3]);
                       	        Log.d("RayCast","Triangle Vertex 2 = "+T.V2[0]+" "+T.V2[1]+" "+T.V2[2]+" "+T.V2[3]);

                       	        Log.d("RayCast","Intersection = "+I[0]+" "+I[1]+" "+I[2]);
                       	        Log.d("RayCast","s = "+s);
                       	        Log.d("RayCast","t = "+t+"\r\n\r\n");
                     	}
                            	
                        }
                    }
                }
            }
        }
        return valid;
    }
}
