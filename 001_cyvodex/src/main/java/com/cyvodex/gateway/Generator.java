/*
 * Inspects a loaded Java class by reflection and builds a proxy class definition through
 * XMLClassGenerator, then passes its serialized text to the gateway's loadCOSClass. generate first
 * recurses into the public superclass, the public interfaces and the types returned by
 * getDependencies, so those are generated before the class that refers to them, and the gateway's
 * alreadyGenerated map ends repeats and cycles. Public constructors feed one %OnNew method, each
 * public declared method name becomes one proxy method, public fields become get/set methods and
 * public static final fields become class parameters. Proxy names are checked against each other
 * case-insensitively and against MAX_METHOD_LENGTH before anything is emitted. Each method body is
 * plain text built by the generate*Body helpers.
 */
package com.cyvodex.gateway;

import com.cyvodex.util.XMLClassGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyzes a JAVA class and records required attributes and methods
 *
 */
public class Generator {
	
	/**
	 * Upper bound on proxy method name length: resolveName cuts longer names to this many
	 * characters, and constants whose mapped name is longer than this minus three (197) are
	 * refused.
	 */
	public static final int MAX_METHOD_LENGTH = 200;
	private JavaGateway gateway;
	private XMLClassGenerator classGenerator;
	
	/**
	 * Java type name to proxy type name, filled from TypeMap.getIRISTypes and extended in
	 * generate, where each dependent type is mapped to its own name; getIRISType falls back to
	 * %ObjectHandle for any name it cannot find here.
	 */
	private Map<String,String> irisTypes;
	
	public Generator(JavaGateway g ) {
		gateway=g;
		irisTypes = TypeMap.getIRISTypes();
		classGenerator= new XMLClassGenerator();
	}
	
	/**
	 * Returns true once the definition was built and handed to loadCOSClass. It returns false when
	 * the class was already generated, is excluded, is not public, is a non-static nested class,
	 * or when upToDate returns null. sequenceNumber is passed unchanged to every recursive call
	 * and to upToDate.
	 */
	boolean generate(String className, int sequenceNumber) throws Exception {

		if(gateway.alreadyGenerated.containsKey(className)) return false;
		if(gateway.exclude(className)) return false;
		Class<?> clazz = gateway.loadClass(className);
		int modifier = clazz.getModifiers();
		
		// && binds tighter than ||, so a non-public class is always rejected, and a public one is
		// rejected only when its name holds '$', it has a declaring class and it is not static.
		if((!Modifier.isPublic(modifier))||(className.indexOf("$")!=-1)&&(clazz.getDeclaringClass()!=null)&&(!Modifier.isStatic(modifier)))
			return false;
		gateway.alreadyGenerated.put(className,className);
		gateway.log(" <<>> Generating: "+className);
		Member [] allConstructors=clazz.getDeclaredConstructors();
		
		Field [] allProperties=clazz.getDeclaredFields();
		List<Field> properties=new ArrayList<Field>();
		List<Member> constructors=new ArrayList<Member>();
		List<Field> constants=new ArrayList<Field>();
		Map<String, String> addedMethods=new HashMap<String, String>();

		Object classDef=null;
		
		Class<?> superClass=clazz.getSuperclass();
		String superClassName=null;
		if(superClass!=null){
			superClassName = superClass.getName();
			// An excluded or non-public superclass is left out of the supers, so generateSuper
			// uses only the interfaces or falls back to %Net.Remote.Proxy.
			if((gateway.exclude(superClassName))||(!Modifier.isPublic(superClass.getModifiers()))){
				superClassName=null;
			}else{
				generate(superClassName,sequenceNumber);
			}
		}
	
		Class<?> [] interfaces = clazz.getInterfaces();
		List<String> superInterfaceNames = new ArrayList<String>();
		int i;
		for(i=0;i<interfaces.length;i++){
			String current=interfaces[i].getName();
			// java.lang.Runnable is always skipped, along with non-public and excluded interfaces;
			// the rest are generated first and listed as supers.
			if(Modifier.isPublic(interfaces[i].getModifiers())&&(!current.equals("java.lang.Runnable"))&&(!gateway.exclude(current))){
				generate(current,sequenceNumber);
				superInterfaceNames.add(current);
				
				// A class type can be a supertype of an interface only if it is java.lang.Object,
				// so an Object superclass is dropped as soon as one public interface is kept.
				if((superClass!=null)&&superClass.isAssignableFrom(interfaces[i])) superClassName=null;	
			}
		}
		
		Package pack = clazz.getPackage();
		String unqualifiedClassName;
		
		// Strips the package prefix and its dot, e.g. com.a.Outer$In in package com.a gives
		// Outer$In.
		if(pack != null){
			String packageName = pack.getName();
			unqualifiedClassName=className.substring(packageName.length() + 1);
		}else{
			String packageName = null;
			unqualifiedClassName=className;
		}		
		List<String> dependentTypes = gateway.getDependencies(clazz);

		// Dependent types are registered under their own name before they are generated, so later
		// lookups in getIRISType find them instead of falling back to %ObjectHandle.
		for(i = 0; i < dependentTypes.size(); i++){
				String dt=dependentTypes.get(i);
				if(!irisTypes.containsKey(dt))irisTypes.put(dt,dt);		
		}
		
		for(i = 0; i < dependentTypes.size(); i++){
			generate(dependentTypes.get(i),sequenceNumber);
		}
		
		List<Class<?>> superInterfaceClasses=new ArrayList<Class<?>>();
		for(int si=0;si<superInterfaceNames.size();si++) superInterfaceClasses.add(gateway.loadClass(superInterfaceNames.get(si)));
		 
		// Only public fields whose type is also public are kept; static final ones become class
		// parameters, and the rest get accessor methods.
		for(i=0;i<allProperties.length;i++){
			modifier = allProperties[i].getModifiers();
			if(Modifier.isPublic(modifier)&&Modifier.isPublic(allProperties[i].getType().getModifiers())){
				if(Modifier.isFinal(modifier)&&Modifier.isStatic(modifier)){
					constants.add(allProperties[i]);
				}else{
					properties.add(allProperties[i]);
				}
			}
		}
		for(i = 0; i < allConstructors.length; i++){
			modifier = allConstructors[i].getModifiers();
				if(Modifier.isPublic(modifier))constructors.add(allConstructors[i]);
				else continue;
		}
		
		// upToDate yields the timestamp stored as the IMPORTTIMESTAMP parameter; on null nothing
		// is built, though the class stays in alreadyGenerated.
		String timestamp=gateway.upToDate(className,unqualifiedClassName,sequenceNumber);
		if(timestamp == null)return false;
		classDef=classGenerator.createEmptyClass(TypeMap.getIRISClassName(className));
		classGenerator.useProcedureBlock(classDef,true);
		classGenerator.createParameter(classDef,"IMPORTTIMESTAMP",timestamp);
		// The rest of the definition and its serialization happen while holding the lock on the
		// shared classGenerator.
		synchronized(classGenerator){
			if(classDef != null){
				generateSuper(superClassName,superInterfaceNames,classDef);
				
				// %OnNew is created only when the class has at least one public constructor.
				if(!constructors.isEmpty()) generateConstructorCode(classDef,constructors,className);
					gateway.log(" <<>> Imported constructor: "+unqualifiedClassName);
			}
		
			// getMethods includes inherited public methods, so the overloads gathered for a
			// declared name also include inherited methods with that name.
			Method [] allMethods=clazz.getMethods();
			Method [] allDeclaredMethods=clazz.getDeclaredMethods();
			Set<String> methodSet=new HashSet<String>();
			// A name is collected once, and only from a public declared method whose parameter
			// types are all public.
			for(i=0;i<allDeclaredMethods.length;i++){
				if(Modifier.isPublic(allDeclaredMethods[i].getModifiers())){
					boolean skipMethod=false;
					Class<?> [] parameterTypes=allDeclaredMethods[i].getParameterTypes();
					for(int p=0;p<parameterTypes.length;p++){
						if(!Modifier.isPublic(parameterTypes[p].getModifiers())){
							skipMethod=true;
							break;
						}
					}
					if(!skipMethod) methodSet.add(allDeclaredMethods[i].getName());
				}
			}
			Object [] mArray=methodSet.toArray();
			for(i = 0; i < mArray.length; i++){
				String methodName=(String)mArray[i];
				List<Method> overloads=getAllOverloads(methodName,allMethods);
				// One overload gets an exact proxy through generateMethod; several are merged into
				// one proxy whose body chooses the Java call by which arguments are defined.
				if(overloads.size()==1){
					String cosProxyMethodName=resolveName(addedMethods,methodName,clazz);
						if((cosProxyMethodName!=null)&&(classDef!=null)){
							generateMethod(classDef,cosProxyMethodName,overloads.get(0),className);
							gateway.log(" <<>> Imported: "+methodName+" as "+cosProxyMethodName);
							addedMethods.put(methodName,cosProxyMethodName);
						}
				}else{
					// The merged proxy declares a %ObjectHandle return if any overload returns a
					// value, e.g. void foo() and int foo(int).
					boolean returns = (!overloads.get(0).getReturnType().getName().equals("void"));
					boolean staticOverload = Modifier.isStatic(overloads.get(0).getModifiers());
					boolean skipOverload = false;
					for(int k=1;k<overloads.size();k++){
						Method currentOverload=overloads.get(k);
						if(!returns) returns = !currentOverload.getReturnType().getName().equals("void");
						// Mixing static and instance overloads of one name drops that name
						// entirely, since one proxy cannot be both.
						if(Modifier.isStatic(currentOverload.getModifiers())!=staticOverload){
							gateway.log(" <<>> WARNING: Unable to import method: "+currentOverload.getName()+". Unable to"+
									"override an instance method with a class method (or viceversa)");
							skipOverload=true;
							break;		
						}	
					}
					if(!skipOverload){
						// getMostGeneric picks the overload whose parameter count sets the proxy
						// signature; null means the overloads are ambiguous and the name is not
						// imported.
						Method mostGeneric=getMostGeneric(overloads,clazz);
						if(mostGeneric!=null){
							for(int j=0;j<allMethods.length;j++)
								if(mostGeneric.equals(allMethods[j])){
									String cosProxyMethodName=resolveName(addedMethods,methodName,clazz);
									if(cosProxyMethodName!=null){
										generateOverloadedMethod(classDef,className,mostGeneric,cosProxyMethodName,returns);
										gateway.log(" <<>> Imported: "+methodName+" as "+cosProxyMethodName);
										addedMethods.put(methodName,cosProxyMethodName);
									}
								}
						}
					}
				}
			}
			// A field whose mapped name equals another field's mapped name ignoring case is
			// skipped, and so is that other field, without a warning.
			for(i=0;i<properties.size();i++){			
				Field property = properties.get(i);
				boolean isStatic = Modifier.isStatic(property.getModifiers());
				String propertyName=property.getName();
				String name = TypeMap.getIRISPropertyName(propertyName);
				boolean skipProperty=false;
				for(int j=0;j<properties.size();j++){
					if(i!=j)
						if(name.equalsIgnoreCase(TypeMap.getIRISPropertyName(properties.get(j).getName()))){
							skipProperty=true;			
					}
				}
				if(!skipProperty){
					// The type name is passed through getIRISPropertyName before lookup; names
					// starting with "[[" map to %ListOfObjects, and unknown names map to
					// %ObjectHandle.
					String type = getIRISType(TypeMap.getIRISPropertyName(property.getType().getName()));
					
					// An accessor is generated only if no imported method already has the proxy
					// name "set"+name (or "get"+name) ignoring case, so an existing Java setter
					// takes the place of the generated one.
					if(noGetSetterDefined(addedMethods,"set"+name)){
						if(classDef != null){
							generateSetter(classDef,name,property.getType(),isStatic,className,propertyName);
						}	
						gateway.log(" <<>> Generated setter for: "+propertyName);
					}else gateway.log(" <<>> Skipped setter for: "+propertyName);
					if(noGetSetterDefined(addedMethods,"get"+name)){
						if(classDef != null) generateGetter(classDef,name,type,isStatic,className,propertyName);	
						gateway.log(" <<>> Generated getter for: "+propertyName);
					}else gateway.log(" <<>> Skipped getter for: "+propertyName);
				}
			}
			for(i=0;i<constants.size();i++){
				boolean skipConstant=false;
				Field property=constants.get(i);
				String name=property.getName();
				name = TypeMap.getIRISPropertyName(name);

				// Unlike fields, a case-insensitive clash among constants logs a warning; each
				// clashing constant is skipped.
				for(int j=0;j<constants.size();j++){
					if(i!=j)
					if(name.equalsIgnoreCase(TypeMap.getIRISPropertyName(constants.get(j).getName()))){
						skipConstant=true;
						break;
					}
				}
				if(skipConstant){
					gateway.log(" <<>> WARNING: Unable to import property: "+property.getName()+". Property with the same name but "+
					      " different case sensitivity already exists");
					continue;
				}
				if(name.length()>MAX_METHOD_LENGTH-3){
					gateway.log(" <<>> WARNING: Unable to import property: "+property.getName()+". Property name is longer than "+(MAX_METHOD_LENGTH-3)+" characters");
					continue;
				}

				// For a static field Field.get ignores its object argument, so passing the Class
				// object still reads the value.
				Object pValue=property.get(clazz);
				// Characters not defined in Unicode are refused, since they cannot be written as
				// parameter text.
				if((pValue instanceof Character)&&(!Character.isDefined(((Character)(pValue)).charValue()))){
					gateway.log(" <<>> WARNING: Unable to import constant: "+property.getName()+". Contains illegal characters ");
					continue;
				}
				String constValue;
				// A null value becomes "" here and, for types other than int, short and boolean,
				// "" turns into null again below, so null and empty strings both give a parameter
				// with a null value.
				if(pValue == null) constValue="";
				else constValue=pValue.toString();
				String constantType=property.getType().getName();
				if(classDef != null){
					// int and short values are parsed back from their text into an int parameter;
					// every other non-boolean type, e.g. a long 5 or a char, is stored as its
					// toString text.
					if((constantType.equals("int"))||(constantType.equals("short"))){
						classGenerator.createParameter(classDef,name,new Integer(constValue).intValue());
					} else if(constantType.equals("boolean")){
						if(constValue.equals("true")) classGenerator.createParameter(classDef,name,true);
						else classGenerator.createParameter(classDef,name,false);
					} else{
						if((constValue==null)||(constValue.equals(""))) constValue=null;
						classGenerator.createParameter(classDef,name,constValue);
					}
				}
			}
			if(classDef != null){
				// The serialized definition is loaded under both the Java name and the mapped
				// proxy class name.
				gateway.loadCOSClass(className,TypeMap.getIRISClassName(className),classGenerator.saveAsString(classDef));
			}
		}
		return true;
	}
	
	/**
	 * With exactly two overloads from different declaring classes, the one with more parameters
	 * wins (the second on a tie). Otherwise a scan keeps a current pick and replaces it when a
	 * candidate has more parameters, or the same count where the pick is void and the candidate
	 * returns a value. E.g. void foo() and int foo(int) give foo(int). Only the count matters,
	 * since every proxy parameter is an %ObjectHandle.
	 */
	private Method getMostGeneric(List<Method> overloads, Class<?> currentClass){
		if(overloads.size()==2){
			Method method1=overloads.get(0);
			Method method2=overloads.get(1);
			if(method1.getDeclaringClass()!=method2.getDeclaringClass()){
				if(method1.getParameterTypes().length>method2.getParameterTypes().length) return method1;
				else return method2;
			}
		}
		Method most=overloads.get(0);
		int mostParameterCount=most.getParameterTypes().length;
		String mostReturnType=most.getReturnType().getName();
		for(int i=1;i<overloads.size();i++){
			Method current=overloads.get(i);
			int currentParameterCount =  current.getParameterTypes().length;
			String currentReturnType = current.getReturnType().getName();
			
			// Negated, this is the replace rule: more parameters, or equal count with the pick
			// void and the candidate not.
			if((currentParameterCount<=mostParameterCount)&&((currentParameterCount!=mostParameterCount)||(!mostReturnType.equals("void"))||(currentReturnType.equals("void")))){
				// same arity and same voidness is ambiguous unless both come from the current class
				if((currentParameterCount==mostParameterCount)&&(((mostReturnType.equals("void"))&&(currentReturnType.equals("void")))||
				((!mostReturnType.equals("void"))&&(!currentReturnType.equals("void"))))
				&&((most.getDeclaringClass()!=currentClass)||(current.getDeclaringClass()!=currentClass))) return null;
			}else{
				most=current;		
				mostReturnType=currentReturnType;
				mostParameterCount=currentParameterCount;		
			}
		}
		return most;
	}
	
	/**
	 * Collects methods whose name matches exactly, case included, in the order of the given array;
	 * getMethods gives no set order, so "first" in getMostGeneric follows that order.
	 */
	private List<Method> getAllOverloads(String methodName,Method [] methods){
		List<Method> overloads=new ArrayList<Method>();
		for(int i=0;i<methods.length;i++){
			if(methods[i].getName().equals(methodName)){
				overloads.add(methods[i]);
			}
		}
		return overloads;
	}
	
	private void generateSuper(String superClassName, List<String> superInterfaceNames, Object classDef) throws Exception {
		if((superClassName==null)&&(superInterfaceNames.isEmpty())) classGenerator.addSuper(classDef,"%Net.Remote.Proxy");
		else{
			String supers="";
			if(superClassName!=null) supers=TypeMap.getIRISClassName(superClassName);
			for(int i=0;i<superInterfaceNames.size();i++){
				if(!supers.equals("")) supers+=",";
				supers+=TypeMap.getIRISClassName(superInterfaceNames.get(i));
			}
			classGenerator.addSuper(classDef,supers);
		}
	}

	/**
	 * Appends the public constructors of the named class and then of each superclass up to
	 * java.lang.Object, where the recursion stops; a null from loadClass also ends it.
	 */
	private void getAllConstructors(String className,List<Member> constructors) throws Exception {
		Class<?> superClass=gateway.loadClass(className);
		if(superClass==null) return;
		Constructor<?> [] cons=superClass.getConstructors();
		constructors.addAll(Arrays.asList(cons));
		if(superClass.getName().equals("java.lang.Object")) return;
		getAllConstructors(superClass.getSuperclass().getName(),constructors);
	}
	
	/**
	 * %OnNew takes one parameter more than the largest constructor arity found (the first on
	 * ties), as p0 comes before the constructor arguments. If every constructor takes no
	 * arguments, cardinality stays 0 and only p0 is declared.
	 */
	private void generateConstructorCode(Object classDef,List<Member> constructors,String className)throws Exception{
		Object mth=classGenerator.createMethod(classDef,"%OnNew");
		classGenerator.defineReturnType(mth,"%Status");
		getAllConstructors(className,constructors);
		Constructor<?> constructor=(Constructor<?>)constructors.get(0);
		int cardinality=0;
		for(int i=0;i<constructors.size();i++){
			int car=((Constructor<?>)constructors.get(i)).getParameterTypes().length;
			if(cardinality<car){
				cardinality=car;
				constructor=(Constructor<?>)constructors.get(i);
			}
		}
		Class<?> [] params=constructor.getParameterTypes();
		generateParameters(mth,params.length+1);
		classGenerator.defineBody(mth,generateConstructorBody(className,cardinality));					
	}

	/**
	 * A static proxy gets a leading p0 before the Java arguments, e.g. static foo(a,b) gives
	 * cardinality 3 and parameters p0..p2.
	 */
	private void generateOverloadedMethod(Object classDef, String className, Method method, String name,boolean returns) throws Exception {
		Object mth=classGenerator.createMethod(classDef,name);
		boolean isStatic = false;
		if(Modifier.isStatic(method.getModifiers())){
			isStatic=true;
			classGenerator.defineIsStatic(mth,true);
		}
		String irisReturnType=null;
		if(returns){
			irisReturnType="%ObjectHandle";
			classGenerator.defineReturnType(mth,"%ObjectHandle");			
		}
		int cardinality=method.getParameterTypes().length;
		if(isStatic) cardinality++;
		generateParameters(mth,cardinality);
		classGenerator.defineBody(mth,generateOverloadedBody(isStatic,false,cardinality,irisReturnType,className,method.getName()));
	}
	
	/**
	 * The comment lists each Java parameter as "pN: type" by index. The method is then created on
	 * the object createComment returns, which replaces classDef.
	 */
	private void generateMethod(Object classDef, String cosName, Method method, String className) throws Exception {
		List<String> commentText=new ArrayList<String>();
		for(int i=0;i<method.getParameterTypes().length;i++){
			commentText.add("p"+i+": "+method.getParameterTypes()[i]);
		}
		if(commentText.size()>0) classDef=classGenerator.createComment(classDef,commentText);
		Object mth=classGenerator.createMethod(classDef,cosName);
		boolean isStatic = false;
		if(Modifier.isStatic(method.getModifiers())){
			isStatic=true;
			classGenerator.defineIsStatic(mth,true);
		}
		String returnType=method.getReturnType().getName();
		String irisReturnType=null;
		if(!returnType.equals("void")){
			irisReturnType="%ObjectHandle";
			classGenerator.defineReturnType(mth,"%ObjectHandle");		
		}
		// A static proxy's Java arguments shift to p1..pn behind the leading p0, matching fpi in
		// generateBody.
		if(isStatic) generateParameters(mth,method.getParameterTypes().length+1);
			else generateParameters(mth,method.getParameterTypes().length);
		classGenerator.defineBody(mth,generateBody(isStatic,irisReturnType,method.getParameterTypes(),className,method.getName()));
	}
	
	/**
	 * Returns the proxy name for methodName, or null to skip it. A public method of clazz whose
	 * name differs only in case rejects the name at once. A mapped name longer than
	 * MAX_METHOD_LENGTH is cut to that length and refused only when an added proxy name equals the
	 * cut name. Otherwise any added name that matches ignoring case refuses it, with a warning
	 * only when the case differs.
	 */
	private String resolveName(Map<String, String> methodMap, String methodName, Class<?> clazz)	throws Exception {
		Method [] allMethods = clazz.getMethods();
		for(int i = 0; i < allMethods.length; i++){
			if(methodName.equalsIgnoreCase(allMethods[i].getName())&&(!methodName.equals(allMethods[i].getName()))){
					gateway.log(" <<>> WARNING: Unable to import method: "+methodName+". Method name is longer than "+MAX_METHOD_LENGTH+" "+
					"characters and the same prefix (first "+MAX_METHOD_LENGTH+" characters) is already used");
					return null;
				}
		}
		String name = TypeMap.getIRISPropertyName(methodName);
		if(name.length() > MAX_METHOD_LENGTH){
			gateway.log(" <<>> WARNING: method "+name+" name will be truncated");
			name = name.substring(0,MAX_METHOD_LENGTH);
			if(methodMap.containsValue(name)){
				gateway.log(" <<>> WARNING: Unable to import method: "+methodName+". Method name is longer than "+MAX_METHOD_LENGTH+" "+
						"characters and the same prefix (first "+MAX_METHOD_LENGTH+" characters) is already used");
				return null;	
			}
			return name;
		}
		for(String key:methodMap.keySet()){
			String currentName=methodMap.get(key);
			if(currentName.equalsIgnoreCase(name)){
				if(!currentName.equals(name)) gateway.log(" <<>> WARNING: Unable to import method: "+methodName+" method with the same name, but different "+
						" case-sensitivity already exists: "+currentName);
				return null;
			}
		}
		return name;
	}

	/**
	 * Returns false when an added proxy name equals accessorName ignoring case, or, if at least
	 * one method was added, when accessorName is longer than MAX_METHOD_LENGTH; with an empty map
	 * it always returns true.
	 */
	private boolean noGetSetterDefined(Map<String, String> methods, String accessorName){
		for(String key:methods.keySet()){
			if((!accessorName.equalsIgnoreCase(methods.get(key)))&&(accessorName.length() <= MAX_METHOD_LENGTH)) continue;
			else return false;
		}
		return true;
	}

	/**
	 * The proxy uses the mapped name, but the call inside sends "set" plus the Java field name. A
	 * static setter takes p0 before the value p1 and also passes the Java class name.
	 */
	private void generateSetter(Object classDef, String propertyName,Class<?> javaType, boolean isStatic,String className,String originalName) throws Exception {
		
		Object mth=classGenerator.createMethod(classDef,"set"+propertyName);
		String types[];
		String names[];
		String body;
		
		if(isStatic){
			types=new String[2];
			types[0]="%ObjectHandle";
			types[1]="%ObjectHandle";
			names=new String[2];
			names[0]="p0";
			names[1]="p1";
			classGenerator.defineIsStatic(mth,true);
			body="\tDo ..%SetStatic(p0,\"set"+originalName+"\",p1,\""+className+"\"";
		}else{
			types=new String[1];
			types[0]="%ObjectHandle";
			names=new String[1];
			names[0]="p1";
			body="\tDo ..%Set(\"set"+originalName+"\",p1";
		}
		// Array fields also pass their JVM type name, e.g. "[I" for int[].
		if(javaType.isArray()) body+= ",\""+javaType.getName()+"\")\r\n";
		else body+=")\r\n";
		classGenerator.defineArguments(mth,types,names);
		classGenerator.defineBody(mth,body);
	}

	/**
	 * The declared return type comes from getIRISType; a static getter takes one argument p, which
	 * is passed with the Java class name.
	 */
	private void generateGetter(Object classDef, String propertyName, String propertyType, boolean isStatic, String className, String originalName) throws Exception {
		
		Object mth=classGenerator.createMethod(classDef,"get"+propertyName);
		classGenerator.defineReturnType(mth,propertyType);
		String body;
		if(isStatic) {
			String types[]=new String[1];
			types[0]="%ObjectHandle";
			String names[]=new String[1];
			names[0]="p";
			classGenerator.defineArguments(mth,types,names);
			classGenerator.defineIsStatic(mth,true);
			body="\tQuit ..%GetStatic(p,\"get"+originalName+"\",\""+className+"\")\r\n";
		}else body="\tQuit ..%Get(\"get"+originalName+"\")\r\n";
		classGenerator.defineBody(mth, body);		
	}
	
	/**
	 * Declares p0..p(count-1), each an %ObjectHandle passed by reference; with count 0 no
	 * arguments are defined.
	 */
	private void generateParameters(Object mth, int count) throws Exception {
		String[] parameterTypes=new String[count];
		String[] parameterNames=new String[count];
		boolean[] byRef=new boolean[count];
		if(count!=0){
			for(int i=0;i<count;i++){
				parameterTypes[i]="%ObjectHandle";
				parameterNames[i]="p"+i;
				byRef[i]=true;
			}
			classGenerator.defineArguments(mth,parameterTypes,parameterNames,byRef,null);
		}
	}
	
	private String generateOverloadedBody(boolean isStatic, boolean isConstructor, int cardinality, String returnType, String javaType, String methodName){
		if(isConstructor) return generateConstructorBody(methodName,cardinality);
		StringBuffer buf=new StringBuffer();
		// Up to four Java arguments use the compact template: the static limit is 5 because p0 is
		// counted in cardinality, so 1 is subtracted before the call.
		if((isStatic)&&(cardinality<=5)) return generateOverloadBodyTemplate(buf,true,returnType!=null,cardinality-1,javaType,methodName);
		else if((!isStatic)&&(cardinality<=4)) return generateOverloadBodyTemplate(buf,false,returnType!=null,cardinality,javaType,methodName);
		int k;
		int fpi=0;
		if(isStatic) fpi=1;
		String x="";
		// Builds a sum of $D tests over the Java arguments, e.g. "$D(p0)+$D(p1)+$D(p2)"; the
		// trailing '+' is cut, and "0" is used when there are none.
		for(k=fpi;k<cardinality;k++) x+="$D(p"+k+")+";
		if(cardinality-fpi!=0) x=x.substring(0, x.length()-1);
		else x="0";
		String device;
		if(isStatic){
			device="p0";
			buf.append("\tDo ..%PreInvokeStatic(p0,\"").append(javaType).append("\")\r\n");
		}else{
			device="..Gateway";
			buf.append("\tDo ..%PreInvoke()\r\n");
		}
		buf.append("\tSet x=$zobjexport(\"").append(methodName).append("\",18)\r\n");
		buf.append("\tSet x=$zobjexport(").append(x).append(",18)\r\n");
		// Only arguments that are defined are written, so the count sent above matches the number
		// of values that follow.
		for(k=fpi;k<cardinality;k++) buf.append("\tDo:$D(p").append(k).append(") ..%OverloadWrite(").append(device).append(",p").append(k).append(")\r\n");
		// For void methods the reply code is read and the error handler runs when it differs from
		// "Y1"; by-reference arguments are then read back.
		if(returnType==null){
			buf.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");
			buf.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
			if(isStatic) buf.append("\tDo:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			else buf.append("\tDo:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			for(k=fpi;k<cardinality;k++) buf.append("\tIf $D(p").append(k).append(") Set:$zobjexport(17) p").append(k).append("=..%ReadArrayArgument(").append(device).append(")\r\n");
			if(isStatic) buf.append("\tDo:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			else buf.append("\tDo:fun'=\"Y5\" ..%PostInvoke()\r\n");
		}else{
			buf.append("\tSet x=..%GetObject("+device+")\r\n");
			for(k=fpi;k<cardinality;k++) buf.append("\tIf $D(p").append(k).append(") Set:$zobjexport(17) p").append(k).append("=..%ReadArrayArgument(").append(device).append(")\r\n");
			if(isStatic) buf.append("\tDo ..%PostInvokeStatic(p0)\r\n");
			else buf.append("\tDo ..%PostInvoke()\r\n");
			buf.append("\tQuit x\r\n"); 
		}               
			
		return buf.toString();	
		
	}
	
	
	
	/**
	 * Tests arguments from the highest down, so the highest defined pN selects the arity. E.g.
	 * cardinality 2 gives a quit when p0 is undefined, then %Constructor(p0,name,2,p1,p2) if p2 is
	 * defined, then the 1-argument call if p1 is defined, then the 0-argument call.
	 */
	private String generateConstructorBody(String name, int cardinality) {
		String buf="\tQuit:'$D(p0) $$$OK\r\n";
		for(int i=cardinality;i>=1;i--){
			buf+="\tQuit:$D(p"+i+") ..%Constructor(p0,\""+name+"\","+i;
			for(int j=1;j<=i;j++) buf+=",p"+j;
			buf+=")\r\n";
		}
		buf+="\tQuit ..%Constructor(p0,\""+name+"\",0)";
		return buf;
	}
	
	private String generateBody(boolean isStatic, String returnType, Class<?>[] paramTypes, String javaType, String originalName){
		StringBuffer buf=new StringBuffer();
		// The short template applies only with at most five parameters and no arrays, since arrays
		// must be written through %WriteArray with their type name.
		if(paramTypes.length<=5){ 
			boolean useTemplate=true;
			for(int j=0;j<paramTypes.length;j++){
				if(paramTypes[j].isArray()){
					useTemplate=false;
					break;
				}
			}
			if(useTemplate){
				if(!isStatic) return generateBodyTemplateInstance(buf,returnType!=null,paramTypes.length,originalName);
				else return generateBodyTemplateStatic(buf,returnType!=null,paramTypes.length,javaType,originalName);
			}
		}
		int fpi=0;
		String device;
		if(isStatic){
			fpi=1;
			device="p0";
			buf.append("\tDo ..%PreInvokeStatic(p0,\"").append(javaType).append("\")\r\n");
		}else{
			device="..Gateway";
			buf.append("\tDo ..%PreInvoke()\r\n");
		}
		buf.append("\tSet x=$zobjexport(\"").append(originalName).append("\",18)\r\n");
		buf.append("\tSet x=$zobjexport(-1,18)\r\n");
		// Each array argument is written with its JVM type name; every other argument is exported
		// directly. Static Java argument j is p(j+1).
		for(int j=0;j<paramTypes.length;j++){
			if(paramTypes[j].isArray()) buf.append("\tDo ..%WriteArray(").append(device).append(",\"").append(paramTypes[j].getName()).append("\",p").append(j+fpi).append(")\r\n");
			else buf.append("\tSet x=$zobjexport(p").append(j+fpi).append(",18)\r\n");
		}
		if(returnType == null){
			buf.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");		
			buf.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");	
			if(isStatic) buf.append("\tDo:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			else buf.append("\tDo:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			for(int j=0;j<paramTypes.length;j++) buf.append("\tSet:$zobjexport(17) p").append(j+fpi).append("=..%ReadArrayArgument(").append(device).append(")\r\n");
			if(isStatic) buf.append("\tDo:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			else buf.append("\tDo:fun'=\"Y5\" ..%PostInvoke()\r\n");
		}else{
			buf.append("\tSet x=..%GetObject("+device+")\r\n");
			for(int j=0;j<paramTypes.length;j++) buf.append("\tSet:$zobjexport(17) p").append(j+fpi).append("=..%ReadArrayArgument(").append(device).append(")\r\n");
			if(isStatic) buf.append("\tDo ..%PostInvokeStatic(p0)\r\n");
			else buf.append("\tDo ..%PostInvoke()\r\n");
			buf.append("\tQuit x\r\n"); 
		}                
		return buf.toString();		
	}

	/**
	 * Each argument is passed by reference (".pN"), and paramCount 0 adds none. E.g. a returning
	 * 2-argument foo gives Quit ..%IR("foo",.p0,.p1).
	 */
	private String generateBodyTemplateInstance(StringBuffer buf, boolean returns, int paramCount,String name){
		if(returns) buf.append("\tQuit ..%IR(\"").append(name).append("\"");
		else buf.append("\tDo ..%I(\"").append(name).append("\"");
		switch(paramCount){
		case 1: buf.append(",.p0"); break;
		case 2: buf.append(",.p0,.p1"); break;
		case 3: buf.append(",.p0,.p1,.p2"); break;
		case 4: buf.append(",.p0,.p1,.p2,.p3"); break;
		case 5: buf.append(",.p0,.p1,.p2,.p3,.p4"); break;
		}
		buf.append(")\r\n");
		return buf.toString();
	}

	/**
	 * Same as the instance form, but p0 and the Java class name come first and Java arguments
	 * start at p1.
	 */
	private String generateBodyTemplateStatic(StringBuffer buf, boolean returns, int paramCount,String javaType,String name){
		if(returns) buf.append("\tQuit ..%SR(p0,\"").append(name).append("\",\"").append(javaType).append("\"");
		else buf.append("\tDo ..%S(p0,\"").append(name).append("\",\"").append(javaType).append("\"");
		switch(paramCount){
		case 1: buf.append(",.p1"); break;
		case 2: buf.append(",.p1,.p2"); break;
		case 3: buf.append(",.p1,.p2,.p3"); break;
		case 4: buf.append(",.p1,.p2,.p3,.p4"); break;
		case 5: buf.append(",.p1,.p2,.p3,.p4,.p5"); break;
		}
		buf.append(")\r\n");
		return buf.toString();
	}
	
	/**
	 * Emits one line per arity, highest first, each calling with the arguments up to the first
	 * defined one. The routine name is IOL or SOL plus R when it returns. E.g. instance,
	 * returning, paramCount 2, foo: Quit:$D(p1) ..%IOLR("foo",.p0,.p1), then the .p0 call guarded
	 * by $D(p0), then ..%IOLR("foo") with no arguments.
	 */
	private String generateOverloadBodyTemplate(StringBuffer buf, boolean isStatic, boolean returns, int paramCount,String javaType,String name){
		
		String temp;
		String par1;
		String par2;
		String par3;
		String par4;
		String par5;
		String staticS;
		
		if(isStatic){
			temp="(p0,\""+name+"\",\""+javaType+"\"";
			par1="p1"; par2="p2"; par3="p3"; par4="p4"; par5="p5";
			staticS="SOL";
		}else{
			temp="(\""+name+"\"";
			par1="p0"; par2="p1"; par3="p2"; par4="p3"; par5="p4";
			staticS="IOL";
		}
		if(returns) staticS+="R";
		temp=staticS+temp;
		if(paramCount==5){
			if(returns){
				buf.append("\tQuit:$D(").append(par4).append(") ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(",.").append(par5).append(")\r\n");
			}else{
				buf.append("\tIf $D(").append(par4).append(") Do ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(",.").append(par5).append(") Quit\r\n");
			}
		}	
		if(paramCount>=4){
			if(returns){
				buf.append("\tQuit:$D(").append(par4).append(") ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(")\r\n");
			}else{
				buf.append("\tIf $D(").append(par4).append(") Do ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(") Quit\r\n");
			}
		}	
		if(paramCount>=3){
			if(returns){
				buf.append("\tQuit:$D(").append(par3).append(") ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(")\r\n");
			}else{
				buf.append("\tIf $D(").append(par3).append(") Do ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(",.").append(par3).append(") Quit\r\n");
			}
		}
		if(paramCount>=2){
			if(returns){
				buf.append("\tQuit:$D(").append(par2).append(") ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(")\r\n");
			}else{
				buf.append("\tIf $D(").append(par2).append(") Do ..%").append(temp).append(",.").append(par1).append(",.").append(par2).append(") Quit\r\n");
			}
		}
		if(paramCount>=1){
			if(returns){
				buf.append("\tQuit:$D(").append(par1).append(") ..%").append(temp).append(",.").append(par1).append(")\r\n");
			}else{
				buf.append("\tIf $D(").append(par1).append(") Do ..%").append(temp).append(",.").append(par1).append(") Quit\r\n");
			}
		}
		if(returns) buf.append("\tQuit ..%").append(temp).append(")\r\n");
		else buf.append("\tDo ..%").append(temp).append(") Quit\r\n");
		return buf.toString();
	}	
	
	/**
	 * Arrays of arrays map to %ListOfObjects before lookup, and any name missing from irisTypes
	 * maps to %ObjectHandle.
	 */
	private String getIRISType(String javaType) {
		if(javaType.startsWith("[[")) return "%ListOfObjects";
		String t=irisTypes.get(javaType);
		if(t==null)return "%ObjectHandle";
		else return t;
	}
}
