/*
 * Stand-in for the com.drake:net library (see com.drake.net.Net.kt): its TypeToken is Gson's.
 */
package com.drake.net.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
