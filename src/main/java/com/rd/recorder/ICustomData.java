package com.rd.recorder;

/**
 * App data that the configuration hands to the camera view with each opened camera.
 */
public interface ICustomData
{
}
