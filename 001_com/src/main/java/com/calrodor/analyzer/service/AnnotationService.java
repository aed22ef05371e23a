package com.calrodor.analyzer.service;

/**
 * Stores annotation groups by name.
 */
public interface AnnotationService {

  void saveAnnotationGroup(String name, String[] groupNames);
}
