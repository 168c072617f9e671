// Stand-in for the Play in-app review, a store service not rebuilt here.
package com.google.android.play.core.review;

public class ReviewInfo {
}
