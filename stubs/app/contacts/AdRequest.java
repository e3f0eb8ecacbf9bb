/*
 * Stand-in for the ad SDK's request object, which InterstitialAdHelper's stand-in takes and
 * ignores.
 */
package app.contacts;

public class AdRequest {
}
