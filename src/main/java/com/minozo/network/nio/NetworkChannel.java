/*
 * Holds only an empty main method, so running it does nothing.
 */
package com.minozo.network.nio;

public class NetworkChannel {

	public static void main (String args[]) {
	
		
	}
	
}
