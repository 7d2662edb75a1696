// Stand-in for Baidu location SDK's com.baidu.location.BDLocationListener (not on Maven Central).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
