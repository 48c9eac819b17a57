package com.zenronex.library.web;

/**
 * 自如java调用到js
 */
public interface JavaScriptHandler {
}
