/*
 * Has no fields; as a plain class, two instances are equal only when they are the same object.
 */
package com.calvonex.smart.anyang.m.bean

class SurveyEvent
