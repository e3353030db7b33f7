package com.blogspot.prilatro.common;

import android.opengl.Matrix;

//Class to get the point and raycast of a touch event
//We will make a raycast of each point and then test for intersection
//with all triangles.
public class RayCast
{
	//Ray cast for touch
    //[x,y,z,a] Note:[x,y,z,a] is from the eye to the far plane
    public float[] ray = new float[4];
    
    //Points on the ray
    public float[] P0 = new float[4];
    public float[] P1 = new float[4];

    /**
     * Maps the pixel to normalized device coordinates, e.g. x 400 of width 800 gives 0; y is
     * flipped because screen y grows downward.
     */
    public void CreateRay(int x,int y,int width,int height, float[] mvpMatrix)
    {
        float[] tempMatrix = new float[16];
        float[] far = new float[4];
        float[] near = new float[4];
        float[] mulResult = new float[4];

        //Transform 2D point to camera coordinates based on screen size
        ray[0] = (2 * x) / ((float)width) - 1.0f;
        ray[1] = 1.0f - ((2 * y) / ((float)height));
        ray[2] = -1.0f;
        ray[3] = 1.0f;

        //Apply the view matrix and the projection matrix transformations
        //Need to convert to model coordinates for proper vertex comparison
        if (Matrix.invertM(tempMatrix, 0, mvpMatrix, 0))
        {
            // Reached only when the inverse exists; otherwise P0 and P1 keep their previous
            // values.
            Matrix.multiplyMV(mulResult, 0, tempMatrix, 0, ray, 0);
            
            for (int i=0;i<4;i++){
            	far[i] = mulResult[i];
            }
            
            ray[2] = -0.5f;
         
            Matrix.multiplyMV(mulResult, 0, tempMatrix, 0, ray, 0);
            
            for (int i=0;i<4;i++){
            	near[i] = mulResult[i];
            }
            
            //Form Parametric Ray equation
            P0 = near;
            // New arrays are assigned each call, so references taken earlier keep the old ray.
            P1 = far;
        }
    }
};
