package com.cyvodex.jdbc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class IRISObject implements AutoCloseable  {
	private IRISConnection connection = null;
	public IRIS iris;
	String oref = null;
	boolean closed = false;
    public boolean useCachedValues = false; //If true use cache values for class methods otherwise use normal execution path
	private Map<String, Object> cachedValues = null;

    /**
     * Each thread keeps its own connection-to-IRIS map, so IRISObjects on one thread share an IRIS
     * per connection while other threads get separate instances.
     */
    private static ThreadLocal<HashMap<IRISConnection,IRIS>> threadLocalIrisMap = new ThreadLocal<HashMap<IRISConnection,IRIS>>() {
        protected HashMap<IRISConnection,IRIS> initialValue() {
            return new HashMap<IRISConnection,IRIS>();
        }
    };
			
	IRISObject(IRISConnection connection, String oref) throws SQLException
	{
		this.connection = connection;
		this.oref = oref;

		// An IRIS instance is shared amongst IRISObjects with the same IRISConnection parent
		HashMap<IRISConnection,IRIS> irisMap = threadLocalIrisMap.get();

		// Reuses the IRIS already built for this connection on this thread and creates one only on
		// first use.
		iris = irisMap.get(connection);
		if (iris==null)
		{
			iris = IRIS.createIRIS(connection);
			irisMap.put(connection, iris);
		}
		
		// The registry holds only a weak reference, so registering does not keep this object from
		// being collected and finalized.
		connection.registry_IRISObject_insert(oref, new WeakReference<IRISObject>(this));
	}
	
	public String getOREF()
	{
		return oref;
	}
	
    public Object invoke(String methodName, Object... args)
    {
    	return iris.instanceMethodObject(this, methodName, args);
    }

    public byte[] invokeBytes(String methodName, Object... args)
    {
    	return iris.instanceMethodBytes(this, methodName, args);
    }

    public Long invokeLong(String methodName, Object... args)
    {
    	return iris.instanceMethodLong(this, methodName, args);
    }

    public Double invokeDouble(String methodName, Object... args)
    {
    	return iris.instanceMethodDouble(this, methodName, args);
    }

    public Boolean invokeBoolean(String methodName, Object... args)
    {
    	return iris.instanceMethodBoolean(this, methodName, args);
    }

    public BigDecimal invokeBigDecimal(String methodName, Object... args)
    {
    	return iris.instanceMethodBigDecimal(this, methodName, args);
    }

    public String invokeString(String methodName, Object... args)
    {
    	return iris.instanceMethodString(this, methodName, args);
    }
    
    public Object invokeObject(String methodName, Object... args)
    {
    	return iris.instanceMethodObject(this, methodName, args);
    }

    public IRISList invokeIRISList(String methodName, Object... args)
    {
    	return iris.instanceMethodIRISList(this, methodName, args);
    }

    public void invokeStatusCode(String methodName, Object... args)
    {
    	iris.instanceMethodStatusCode(this, methodName, args);
    }
    
    public void invokeVoid(String methodName, Object... args)
    {
    	iris.instanceMethodVoid(this, methodName, args);
    }
    
    public Object get(String propertyName)
    {
    	return iris.instancePropertyGetObject(this, propertyName);
    }

    public byte[] getBytes(String propertyName)
    {
    	return iris.instancePropertyGetBytes(this, propertyName);
    }

    public Long getLong(String propertyName)
    {
    	return iris.instancePropertyGetLong(this, propertyName);
    }

    public Double getDouble(String propertyName)
    {
    	return iris.instancePropertyGetDouble(this, propertyName);
    }

    public Boolean getBoolean(String propertyName)
    {
    	return iris.instancePropertyGetBoolean(this, propertyName);
    }

    public BigDecimal getBigDecimal(String propertyName)
    {
    	return iris.instancePropertyGetBigDecimal(this, propertyName);
    }

    public String getString(String propertyName)
    {
    	return iris.instancePropertyGetString(this, propertyName);
    }
    
    public Object getObject(String propertyName)
    {
    	return iris.instancePropertyGetObject(this, propertyName);
    }

    public IRISList getIRISList(String propertyName)
    {
    	return iris.instancePropertyGetIRISList(this, propertyName);
    }

    public void set(String propertyName, Object propertyValue)
    {
    	iris.instancePropertySet(this, propertyName, propertyValue);
    }
    
	public IRISConnection getConnection()
	{
		return connection;
	}

	// Handle normal close
	public void close() 
	{
		// Guarded by the closed flag so a second close, or close from finalize, does nothing.
		if (!closed) {
			// Remove from the IRISConnection object registry of open IRISObjects
			synchronized(connection.registry_closed_IRISObject) {
				connection.registry_IRISObject_remove_by_oref(oref);
				connection.registry_closed_IRISObject.add(oref);
				closed = true;
			}
			cachedValues = null;
			// This clears the whole per-thread map, not just this connection's entry, so the next
			// IRISObject created on this thread builds a fresh IRIS.
			threadLocalIrisMap.remove();
		}
	}
	
	public void finalize() 
	{
		if (!closed) {
			close();
		}
	}
	
    /**
     * Populate the cache for local method execution
     */
    public void populateCache () {
        populateCache(null);
    }

    /**
     * Populate the cache for local method execution
     */
    public void populateCache (String className) {
        // Existing entries are kept; populating again overwrites keys that come back and leaves
        // the others.
        if (cachedValues == null) {
            cachedValues = new HashMap<String, Object>();
        }

        try {
            IRISList list = iris.classMethodIRISList("%DataModel.Serializer","projectListFromRegistered", "",this);

            int count = list.count();

            // IRISList positions are 1-based, so the loop runs from 1 to count inclusive.
            for (int i = 1; i <= count; i++) {
                IRISList element = list.getList(i);
        		// Each element is a sublist whose first item is the property name and second is
        		// its value.
        		ListReader reader = new ListReader(element.getBuffer(), element.size(), element.getCharSet());
        		String key = reader.getString();
        		Object val = unpackValue(reader, key, className);
        		cachedValues.put(key, val);                
            }
            this.useCachedValues = true;
        } catch(Exception e) {
            cachedValues = null;
            this.useCachedValues = false;
        }
    }

	/**
	 * Returns null on any failure, including a bad list, so a caching problem yields a null value
	 * rather than an exception.
	 */
	private Object unpackValue(ListReader reader, String key, String className) {
        try{
        	
	        // Only the type family of the next item is inspected; the reader is not advanced until
	        // a get call.
	        String[] types = reader.peekListTypeFamilies(1);
	    	Object val;
	
	         if(className != null && types[0] != null) { // We have some way of specifying type.           
	        	Method mtd;
	        	try {
	         		// The getter name is "get" plus the key exactly as stored, so key case must
	         		// match the Java method name.
	         		mtd = Class.forName(className).getMethod("get"+key);
	        	}
	        	//Not able to figure out method.  Fall back to using types in the value contained in list.
	        	catch (ReflectiveOperationException e){
	 	        	val = reader.getObject();
	 	        	return val;
	        	}
	         	Class ret = mtd.getReturnType(); //Determines what the get method for this property returns to specify how irisnative should get it from the list.
	         	
	         	switch(ret.getName()) {
	         	case "java.lang.String":
	         		val = reader.getString();
	         		break;
	         		
	         	case "java.lang.Boolean":
	         		val = reader.getBoolean();
	         		break;
	         		
	         	case "java.sql.Date":
	         	case "java.sql.Time":
	         		// Dates and times are read as longs, not converted to java.sql types.
	         		val = reader.getLong();
	         		break;
	         		
	         	case "java.lang.Double":
	         		val = reader.getDouble();
	         		break;
	         		
	         	default:
	         		// A %string value with an unlisted getter return type is cached as null rather
	         		// than guessed.
	         		if(types[0].equals("%string")) { //A string value whose real type depends on the mapped type in the target class
	         			val = null;
	         		}
	         		else {
	         			val = reader.getObject();
	         		}
	         		break;
	         	}
	        } 
	         
            else { // We have no reliable way of determining the type. Use the type of value in list.
            	val = reader.getObject();
	        }
	
	     	return val;
        	
		} catch(Exception e) {
            return null;
		}
	}

    /**
     * Update a value in the cache. The cache is just a map of properties,
     * and the key should be just the property name (not the full package name).
     * @param key The name of the property to update
     * @param val The new value
     */
    public void updateCache (String key, Object val) {
    	// Allows updates before any populateCache call; this does not turn on useCachedValues.
    	if(cachedValues == null) { //Creates empty cache if not previously populated.
    		cachedValues = new HashMap<String,Object>();
    	}
		cachedValues.put(key, val);
    }

	/**
	 * Throws NullPointerException if the cache was never created. A value of the wrong type for
	 * returnType yields null instead of a ClassCastException.
	 */
	public Object getFromCache(String key, byte returnType) {
        Object val = cachedValues.get(key);

        try {
            switch(returnType) {
	            case 0:
	            	return null;
	            case 1:
	            	return (byte[]) val;
	            case 4:
	            	// Integer values are widened to long, so a cached 5 as Integer returns 5L for
	            	// returnType 4.
	            	if (val instanceof Integer) {
	            		long longval = ((Integer) val).intValue();
	            		return longval;
	            	}
	            	long longval = (Long) val;
	            	return longval;
	            case 6:
	            	double doubval = (Double) val;
	            	return doubval;
	            case 7:
	            	boolean boolval = (Boolean) val;
	            	return boolval;
	            case 8:
	            	return (BigDecimal) val;
	            case 9:
	            	return (String) val;
	            default:
	            	return null;
            }
        } catch(Exception e) {
            return null;
        }
	} 	
}
