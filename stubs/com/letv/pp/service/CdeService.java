/*
 * Stand-in for the P2P streaming engine's SDK (com.letv.pp.service), native outside code that no
 * registry serves: only what SpiderAgent uses.
 */
package com.letv.pp.service;

public class CdeService {
    public static String PackageName = "";
}
