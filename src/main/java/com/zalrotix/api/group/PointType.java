package com.zalrotix.api.group;

/**
 * ページが保持するポイントの種類です。
 */
public enum PointType {
    GPS, WIFI, IBEACON, UBIQUITOUS, TRACKR
}
