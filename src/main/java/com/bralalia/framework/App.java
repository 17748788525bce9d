/*
 * Prints 111 through a "%02d" format, whose two-digit width is only a minimum, so it prints
 * unchanged; then prints a greeting.
 */
package com.bralalia.framework;

public class App {
	public static void main(String[] args) {
		System.out.println(String.format("%02d", 111));
		System.out.println("Hello World!");
	}
}
