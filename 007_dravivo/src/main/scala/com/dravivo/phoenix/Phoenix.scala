/*
 * Declares Phoenix as an empty trait with no members or behavior.
 */
package com.dravivo.phoenix

trait Phoenix
