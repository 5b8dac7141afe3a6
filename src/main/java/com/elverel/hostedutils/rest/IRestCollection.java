package com.elverel.hostedutils.rest;

/**
 * Defines the RESTful collection.
 *
 * @param <TResource>    the type of the REST resource.
 */
public interface IRestCollection<TResource> {
  /**
   * Returns an enumerator for all available resources within the collection.
   * @return    the enumerator for all available resources within the collection.
   */
  Iterable<TResource> list();

  /**
   * Retrieves information about a specific resource instance.
   * @param resourceName    the name of the resource to get information about.
   * @return    the resource instance matching the specified resource name.
   */
  TResource get(String resourceName);

  /**
   * Creates a new resource instance.
   * @param resource    the resource instance.
   */
  void create(TResource resource);

  /**
   * Updates an existing resource instance.
   * @param resource    the resource instance.
   */
  void update(TResource resource);

  /**
   * Deletes the existing resource instance.
   * @param resourceName    the name of the resource to delete.
   */
  void delete(String resourceName);
}
