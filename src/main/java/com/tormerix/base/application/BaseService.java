package com.tormerix.base.application;

import android.content.Context;

import com.tormerix.exception.AidlServiceException;
import com.tormerix.utils.AppTools;

import java.util.Arrays;

/**
 * Base of ServiceManager and the device binders: holds the context they work in and the argument
 * checks of their entry points. Each check throws AidlServiceException naming the argument when
 * the value breaks its rule.
 */
public class BaseService
{
  protected Context androidContext;

  public BaseService() {}

  /** Throws when value is null. */
  protected void validateNull(Object value, String name) throws Exception
  {
    // Each check's message names the argument, so callers pass its parameter name.
    if (value == null) {
      throw new AidlServiceException(name + " cannot be null");
    }
  }

  /** Throws when value is less than min. */
  protected void validateMinNumber(long value, String name, long min) throws Exception
  {
    // The bound is inclusive: a value equal to min passes. Taking long lets int and long arguments
    // share one check.
    if (value < min) {
      throw new AidlServiceException(name + " cannot be less than " + min + ", but is " + value);
    }
  }

  /** Throws when value is greater than max. */
  protected void validateMaxNumber(long value, String name, long max) throws Exception
  {
    // The bound is inclusive: a value equal to max passes.
    if (value > max) {
      throw new AidlServiceException(name + " cannot be greater than " + max + ", but is " + value);
    }
  }

  /** Throws when value is none of the allowed values. */
  protected void validateInclude(int value, String name, int... allowed) throws Exception
  {
    // A null or empty allowed list rejects every value. The message then prints "null" or "[]".
    if (allowed != null) {
      for (int a : allowed) {
        if (a == value) {
          return;
        }
      }
    }
    throw new AidlServiceException(name + " must be one of " + Arrays.toString(allowed) + ", but is " + value);
  }

  /** Throws when value differs from expected. */
  protected void validateEqual(int value, String name, int expected) throws Exception
  {
    if (value != expected) {
      throw new AidlServiceException(name + " must be " + expected + ", but is " + value);
    }
  }

  /**
   * Throws when the device SDK (ServiceManager.SDK_VERSION) is not newer than version; the rule
   * is AppTools.validateSdkVersion's.
   */
  protected void validateSdkVersion(String version) throws Exception
  {
    // Any failure comes from AppTools.validateSdkVersion and passes up unchanged.
    AppTools.validateSdkVersion(version);
  }
}
