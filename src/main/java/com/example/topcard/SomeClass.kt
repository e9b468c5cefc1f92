/*
 * Empty serializable type that TopCard stores in a bundle.
 */
package com.example.topcard

import java.io.Serializable

class SomeClass : Serializable{

	}
