/*
 * Holds one process-wide Dagger graph: createGraph builds it from a single module and runs static
 * injections, and inject fills an object's members, so createGraph must run first.
 */
package com.tallelor.utils;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class DaggerAndroid
{
   private static ObjectGraph objectGraph;

   public static void inject(Object object)
   {
      objectGraph.inject(object);
   }

   public static void createGraph(Object module)
   {
      objectGraph = ObjectGraph.create(getModules(module).toArray());
      objectGraph.injectStatics();
   }

   private static List<Object> getModules(Object module)
   {
      return Arrays.asList(module);
   }
}
