/*
 * Keys a job's parameter map may hold; each validator checks which ones appear.
 */
package com.evrinex.cv.model;

public enum Parameter {
    Width, Height, OutputFormat, viewtype
}
