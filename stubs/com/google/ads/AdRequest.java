/*
 * Stand-in for the ad service's request: the banner asks for one ad, with no targeting.
 */
package com.google.ads;

public class AdRequest {
}
