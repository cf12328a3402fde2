package com.belviza.spider.live;

public class LetvSource {
    // hosts of that service's streams
    public static final String hostFilterA = "letv.com";
    public static final String hostFilterB = "lecloud.com";
    public static final String hostFilterC = "letvcloud.com";
}
