package com.minozo.capsule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Slash-separated path over capsule types. Example: "/root/child/grandchild" parses to
 * relative=false, anyNode=false and steps {"root","child","grandchild"}.
 */
public class CapsulePath
{
  private boolean relative;
  private boolean anyNode;
  private static char PATH_DELIMITER = '/';
  private char[][] steps = null;

  public CapsulePath(String path)
  {
    this.parse(path);
  }

  private void parse(String path)
  {
    if(path != null && path.length() > 0)
    {
      // Upper bound on the step count, since each step needs a character plus a delimiter.
      Object[] chunks = new Object[path.length()/2 + 1];
      int chunk = 0, mark = 0, x = 0;
      char[] chr = path.toCharArray();
      // decode evaluation and beginning location
      if(chr[mark] == CapsulePath.PATH_DELIMITER)
      {
        relative = false; mark++;
        if(mark < chr.length && chr[mark] == CapsulePath.PATH_DELIMITER)
        {
          anyNode = true; mark++;
        }
      }
      else { relative = true; anyNode = false; }

      // decode collection
      for(x = mark; x < chr.length; x++)
      {
        if(chr[x] == CapsulePath.PATH_DELIMITER)
        {
          char[] tmp = new char[(x-mark)];
          System.arraycopy(chr, mark, tmp, 0, tmp.length);
          chunks[chunk++] = tmp;
          mark = x + 1; x++;
        }
      }
      // A trailing delimiter leaves mark at the end, so "/root/child/" yields the same two steps
      // as "/root/child".
      if(mark < chr.length)
      {
        // x equals chr.length here, so this copies the rest of the path.
        char[] tmp = new char[(x-mark)];
        System.arraycopy(chr, mark, tmp, 0, tmp.length);
        chunks[chunk++] = tmp;
      }
      steps = new char[chunk][];
      System.arraycopy(chunks, 0, steps, 0, steps.length);
    }
    else { throw new IllegalArgumentException("Null or empty path"); }
  }

  public List query(InputStream is)
  {
    List nodelist = new ArrayList();
    return nodelist;
  }

  /**
   * A null context gives an empty list. The first step is matched against the context itself, not
   * its children, so a root of type "Root" needs a path starting "/Root"; a path starting "//"
   * matches its first step at any depth.
   */
  public List query(DataCapsule context)
  {
    List nodelist = new ArrayList();

    if(context == null)
    {
      return nodelist;
    }
    else if(steps != null && steps.length > 0)
    {
      // Add root node to nodelist
      nodelist.add(context);
      // After "//" the first step is matched against every node below the context as well.
      for(int y = 0; anyNode && y < nodelist.size(); y++)
      {
        nodelist.addAll(((DataCapsule)nodelist.get(y)).children);
      }

      for(int x = 0; x < steps.length; x++)
      {
        List results = evaluate(steps[x], nodelist);

        if(results.size() > 0)
        {
          // A non-final step replaces the node list with all children of every match. Only the
          // last step's matches are returned.
          if(x+1 < steps.length)
          {
            // the results are not a terminal point
            nodelist.clear();
            for(int y = 0; y < results.size();)
            {
              nodelist.addAll((((DataCapsule)results.get(y++)).children));
            }
          }
          else
          {
            // these results may be a terminal point for this query
            nodelist = results;
          }
        }
        else
        {
          // no results for this step, exit now.
          nodelist = results;
          break;
        }
      }
    }
    return nodelist;
  }

  private List evaluate(char[] exp, List nodeSet)
  {
    List retval = new ArrayList();
    if(exp != null && exp.length > 0)
    {
      // A step containing any of these characters produces no matches.
      if(thereIs('[', exp) || thereIs(':', exp) || thereIs('@', exp) || thereIs('.', exp))
      {
        // extended expressions are not supported; no results
      }
      else
      {
        // evaluate node name to return in result set
        String type = new String(exp);
        for(int x = 0; x < nodeSet.size(); x++)
        {
          DataCapsule cap = (DataCapsule)nodeSet.get(x);
          // The type match is exact and case-sensitive, and "*" is compared literally.
          if(type.equals(cap.getType()))
          {
            retval.add(cap);
          }
        }
      }
    }
    return retval;
  }

  private List getNodes(String type, DataCapsule context)
  {
    List retval = new ArrayList();
    if(type != null && type.length() > 0)
    {
      Iterator it = context.getChildIterator(type);
      while(it.hasNext())
      {
        retval.add(it.next());
      }
    }
    return retval;
  }

  /**
   * Only a hit after the first character counts. A match at index 0 returns false.
   */
  private boolean thereIs(char chr, char[] ary)
  {
    if(indexOf(chr, ary) > 0)
    {
      return true;
    }
    else { return false; }
  }

  private int indexOf(char chr, char[] ary)
  {
    if(ary != null && ary.length > 0)
    {
      for(int x = 0; x < ary.length; x++)
      {
        if(chr == ary[x])
        {
          return x;
        }
      }
    }
    return -1;
  }

  public String[] getTokens()
  {
    String[] retval = new String[steps.length];
    for(int x = 0; x < steps.length; x++)
    {
      retval[x] = new String(steps[x]);
    }
    return retval;
  }

  /**
   * Rebuilt from the steps, so a trailing slash in the input is not reproduced.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    if(!relative)
    {
      buffer.append('/');
      if(anyNode) { buffer.append('/'); }
    }
    for(int x = 0; x < steps.length; x++)
    {
      buffer.append(new String(steps[x]));
      if((x+1) < steps.length) { buffer.append('/'); }
    }
    return buffer.toString();
  }
}
