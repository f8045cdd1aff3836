/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.fenvetia.chuangxue.bean;

public class City{
}
