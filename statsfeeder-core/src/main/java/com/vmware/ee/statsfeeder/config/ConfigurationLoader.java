/*
 * Reads an XML configuration and turns it into a Configuration. It looks for the path on the
 * context class loader first and then on the file system. It parses the file with external
 * entities and external DTD loading turned off, then walks the root's children to fill a
 * Configuration builder and an EntityConfiguration builder. Receivers, single entities, container
 * entities and their stat lists each get their own nested loop, and parseStatList builds the stat
 * lists. The entity configuration is built and attached only after the walk, and any failure along
 * the way ends as a ConfigurationException.
 */
package com.vmware.ee.statsfeeder.config;

import com.vmware.ee.statsfeeder.ReceiverDefinition;
import com.vmware.ee.statsfeeder.StatList;
import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.ee.statsfeeder.ds.EntityBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads configuration from XML file.
 *
 */
public class ConfigurationLoader {

	/**
	 * Loads configuration POJO from XML file.
	 * @param file Configuration XML file.
	 * @return Loaded Configuration
	 * @throws ConfigurationException - Thrown, if file loading fails
	 */
	public static Configuration load(String file) throws ConfigurationException {
		// A new loader is made for each call. It has no fields, so separate loads share no state.
		ConfigurationLoader loader = new ConfigurationLoader();
		return loader._load(file);
	}
	
    /**
     * Makes one pass over the root's direct children. Unknown elements are ignored. A repeated
     * element overwrites the value set by the earlier one.
     */
    private Configuration _load(String file) throws ConfigurationException {
    	
    	// Both builders collect values during the walk. The entity builder is built and handed to
    	// the configuration builder only at the end, so entities from several entityList elements
    	// all end up in one entity configuration.
    	Configuration.ConfigurationBuilder configBuilder = Configuration.builder();
    	EntityConfiguration.EntityConfigurationBuilder entityConfigBuilder =
    			EntityConfiguration.builder();
    
        // Declared outside the try so the finally block can close whichever stream was opened.
        InputStream is = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
        	// do not resolve external entities or DTDs
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	// If the parser does not support one of these features, setFeature throws
        	// ParserConfigurationException, which the catch below wraps like any other failure.
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	docBuilderFactory.setExpandEntityReferences(false);
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        	is = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
        	// The classpath is tried first, so a resource with the same name hides a file at that
        	// path. A path that exists in neither place makes FileInputStream throw
        	// FileNotFoundException, which fails the load.
        	if (is == null) {
        	is = new FileInputStream(new File(file));
        	}
        	Document doc = docBuilder.parse(is);
        	// Only the root's direct children are scanned, and the root's own name is never
        	// checked. getChildNodes also returns whitespace text nodes, which the ELEMENT_NODE
        	// check below skips.
        	NodeList nl = doc.getDocumentElement().getChildNodes();
            NodeList receiverNodeList = null;
            
            // These variables are declared once and reused by every nested loop. Where a loop
            // depends on a value not carrying over from the previous item, it resets that value
            // itself, as with propertyName, entityNamesArr and containerName.
            int receiverIndex;
            Node receiverNode;
            String nodeName;
            String entityNames;
            int entityMaxSamples;
            String[] entityNamesArr;
            int containerIndex;
            Node containerNode;
            NodeList containerNodeList;
            int containerCount;
            String containerName = null;
            EntityBuilder eb;
            String entityChildName;
            Node entityChildNode;
            NodeList entityChildrenNodeList;
            NodeList entityNodeList;
            Node entityNode;
            int entityIndex;
            int entityCount;
            int entityInterval;
            ReceiverDefinition receiverInfo;
            NodeList receiverChildrenNodeList;
            Node receiverChildnode;
            String childName;
            NodeList propertyNodeList;
            Node propNode;
            String propertyName, propertyValue;
            int valueCount, valueIndex, propertyIndex, childCount, propertyCount, childIndex;
            NodeList valueNodeList;
            Node valueNode;
            
            int listSize = nl.getLength();
            for (int i = 0; i < listSize; i++) {
            	Node node =nl.item(i);
            	if (node.getNodeType() == Node.ELEMENT_NODE) {
	            	nodeName = node.getNodeName();
	            	// Integer.parseInt does not trim, so text such as " 4 " around the number
	            	// throws NumberFormatException and fails the whole load.
	            	if (nodeName.equals("numberOfThreads"))
	            		configBuilder.withThreadCount(Integer.parseInt(node.getTextContent()));
	            	else if (nodeName.equals("frequency")) {
	            		// Element.getAttribute returns an empty string when the unit attribute is
	            		// absent. That empty string replaces the "second" default, and
	            		// getFrequencyInSeconds then reads the frequency as minutes.
	            		configBuilder.andFrequency(Integer.parseInt(node.getTextContent()));
	            		// The unit comes from the attribute on the same element, so it changes
	            		// only when frequency is given.
	            		configBuilder.andFrequencyUnit(((Element)node).getAttribute("unit"));
	            	} else if (nodeName.equals("csvOutput")) {
	            		// Boolean.parseBoolean gives true only for "true" in any case. Any other
	            		// text, including " true" with padding, gives false and never throws.
	            		configBuilder.isCSV(Boolean.parseBoolean(node.getTextContent()));
	            	} else if (nodeName.equals("feeder")) {
	            		configBuilder.asFeeder(Boolean.parseBoolean(node.getTextContent()));
	            	} else if (nodeName.equals("timezone")) {
	            		configBuilder.andTimezone(node.getTextContent());
	            	} else if (nodeName.equals("receivers")) {
	            		// A second receivers element adds its receivers to those already collected
	            		// instead of replacing them. Only a receiver with the same name replaces
	            		// an earlier one.
	            		receiverNodeList = node.getChildNodes();
	            		int receiverCount = receiverNodeList.getLength();
	            		
	            		for (receiverIndex = 0; receiverIndex < receiverCount; receiverIndex++) {
		            		receiverNode = receiverNodeList.item(receiverIndex);			            		
		            		if (receiverNode.getNodeType() == Node.ELEMENT_NODE && receiverNode.getNodeName().equals("receiver")) {            			
		            			// A fresh definition for each receiver element, so no name, class
		            			// or property carries over from the previous receiver.
		            			receiverInfo = new ReceiverDefinition();
		            			receiverChildrenNodeList = receiverNode.getChildNodes();
		            			childCount = receiverChildrenNodeList.getLength();
		            			for (childIndex = 0; childIndex < childCount; childIndex++) {
		            				receiverChildnode = receiverChildrenNodeList.item(childIndex);
		            				childName = receiverChildnode.getNodeName();
		            				// Text and comment nodes have names like "#text", so they
		            				// never match these element names.
		            				if (childName.equals("name")) 
		            					receiverInfo.setName(receiverChildnode.getTextContent());
		            				else if (childName.equals("class")) 
		            					receiverInfo.setClassName(receiverChildnode.getTextContent());
		            				else if (childName.equals("properties")) {
		            					propertyNodeList = receiverChildnode.getChildNodes();
		            					propertyCount = propertyNodeList.getLength();
		            					for (propertyIndex = 0; propertyIndex < propertyCount; propertyIndex++) {
		            						propNode = propertyNodeList.item(propertyIndex);
		            						if (propNode.getNodeType() == Node.ELEMENT_NODE 
		            								&& propNode.getNodeName().equals("property")) {
		            							// Reset for each property. A property missing its
		            							// name or value is dropped. If either appears twice,
		            							// the last one wins.
		            							propertyName = propertyValue = null;
		            							valueNodeList = propNode.getChildNodes();
		            							valueCount = valueNodeList.getLength();
		            							for (valueIndex = 0; valueIndex < valueCount; 
		            									valueIndex++) {
		            								valueNode = valueNodeList.item(valueIndex);
		            								if (valueNode.getNodeType() == Node.ELEMENT_NODE
		            										&& valueNode.getNodeName().equals("name")) {
		            										propertyName = valueNode.getTextContent();
		            								} else if (valueNode.getNodeType() == Node.ELEMENT_NODE
		            										&& valueNode.getNodeName().equals("value")) {
		            									propertyValue = valueNode.getTextContent();
		            								}
		            							}
		            							if (propertyName != null && propertyValue != null) {
		            								// The property is stored only after all children of
		            								// the property element are read, so the order of
		            								// name and value inside it does not matter.
		            								receiverInfo.getProperties().setProperty(propertyName, propertyValue);
		            							}
		            						}
		            					}
		            				}
		            			}
		            			// The receiver is added even when no name element was seen.
		            			configBuilder.addReceiver(receiverInfo);
		            		}
	            		}
	            	} else if (nodeName.equals("entityList")) {
	            		entityNodeList = node.getChildNodes(); 
	            		entityCount = entityNodeList.getLength();		
	            		for (entityIndex = 0; entityIndex < entityCount; entityIndex++) {
	            			entityNode = entityNodeList.item(entityIndex);			            		
		            		if (entityNode.getNodeType() == Node.ELEMENT_NODE) {
		            			// Only entity and entities elements are read; other element names
		            			// inside entityList are ignored.
		            			if (entityNode.getNodeName().equals("entity")) {
		            				// Each entity starts from an interval of 20 and 1 max sample.
		            				entityInterval = 20;
		            				entityMaxSamples = 1;
		            				// One builder per entity element. The same builder is reused
		            				// for every name split from the name element, and only
		            				// withName changes between the build calls.
		            				eb = Entity.builder()
		            						.andInterval(entityInterval)
		            						.andMaxSamples(entityMaxSamples);
		            				// Reset so that an entity without a name element does not
		            				// reuse the names of the entity before it.
		            				entityNamesArr = null;
		            				entityChildrenNodeList = entityNode.getChildNodes();
		            				childCount =  entityChildrenNodeList.getLength();
		            				for (childIndex = 0; childIndex < childCount; childIndex++) {
		            					entityChildNode =  entityChildrenNodeList.item(childIndex);
		            					entityChildName = entityChildNode.getNodeName();
		            					if (entityChildName.equals("name")) {
		            						entityNames = entityChildNode.getTextContent();
		            						// Names are split on commas without trimming, so "a,
		            						// b" yields "a" and " b". Each name becomes its own
		            						// entity built from the same settings.
		            						entityNamesArr = entityNames.split(",");
		            					} else if (entityChildName.equals("type")) {
		            						// Type, receivers and the other settings are set on
		            						// the builder in document order. A repeated type or
		            						// intervalId element overrides the earlier one, while
		            						// receivers accumulate.
		            						eb.andType(entityChildNode.getTextContent());
		            					} else if (entityChildName.equals("intervalId")) {
		            						entityInterval = Integer.parseInt(entityChildNode.getTextContent());
		            						eb.andInterval(entityInterval);
		            					} else if (entityChildName.equals("maxSamples")) {
		            						entityMaxSamples = Integer.parseInt(entityChildNode.getTextContent());
		            						eb.andMaxSamples(entityMaxSamples);
		            					} else if (entityChildName.equals("statsList")) {
		            						// Uses the interval and max samples read so far, so
		            						// intervalId and maxSamples must come before statsList
		            						// in the XML to affect it. Attributes on statsList
		            						// override both.
		            						eb.withStatsList(parseStatList(entityChildNode, entityMaxSamples, entityInterval));
		            					} else if (entityChildName.equals("receivers") &&
		            							entityChildNode.getTextContent() != null) {
		            						// Split on commas without trimming, so "r1, r2"
		            						// registers "r1" and " r2". An empty receivers element
		            						// has "" as its text content, which splits into one
		            						// empty receiver name.
		            						for (String receiver : entityChildNode.getTextContent().split(",")) {
		            							eb.withReceiver(receiver);
		            						}				            						
		            					}
		            				} 
		            				// An entity with no name element leaves this array null. The
		            				// resulting exception fails the whole load.
		            				for (String entityName: entityNamesArr) {
		            					// Example: name "vm1,vm2" with intervalId 300 before a
		            					// statsList yields two entities, vm1 and vm2. Both have
		            					// interval 300 and the stat list built from that statsList
		            					// element.
		            					entityConfigBuilder.add(eb.withName(entityName).build());
		            				}
		            			} else if (entityNode.getNodeName().equals("entities")) {
		            				// Container entries get the same defaults as single entities:
		            				// interval 20, 1 max sample.
		            				int containerInterval = 20;
		            				// entityMaxSamples is shared with the single-entity branch, so
		            				// it is reset here. containerInterval is local to this branch.
		            				entityMaxSamples = 1;
		            				eb = Entity.builder()
		            						.andInterval(containerInterval)
		            						.andMaxSamples(entityMaxSamples);
		            				containerName = null;
		            				entityChildrenNodeList = entityNode.getChildNodes();
		            				childCount =  entityChildrenNodeList.getLength();
		            				for (childIndex = 0; childIndex < childCount; childIndex++) {
		            					entityChildNode =  entityChildrenNodeList.item(childIndex);
		            					entityChildName = entityChildNode.getNodeName();
		            					// The name and type inside container describe the
		            					// container entity itself. childType, exceptions and the
		            					// other siblings are set directly on the same builder.
		            					if (entityChildName.equals("container")) {
		            						containerNodeList = entityChildNode.getChildNodes();
		            						containerCount = containerNodeList.getLength();
		            						for (containerIndex = 0; containerIndex < containerCount; containerIndex++) {
		            							containerNode = containerNodeList.item(containerIndex);
		            							if (containerNode.getNodeType() == Node.ELEMENT_NODE &&
		            									containerNode.getNodeName().equals("name")) {
		            								containerName = containerNode.getTextContent();
			            							// If the container holds several name elements, the
			            							// last one wins.
			            							eb.withName(containerName);
		            							} else if (containerNode.getNodeType() == Node.ELEMENT_NODE &&
		            									containerNode.getNodeName().equals("type")) {
		            								eb.andType(containerNode.getTextContent());
		            							}
		            						}
		            					} else if (entityChildName.equals("childType")) {
		            						// The childType text is passed as the child filter
		            						// exactly as written, without trimming.
		            						eb.andChildFilter(entityChildNode.getTextContent());
		            					} else if (entityChildName.equals("exceptions")) {
		            						if (entityChildNode.getTextContent() != null)
		            							for (String exception: entityChildNode.getTextContent().split(",")) {			            							
		            								eb.withException(exception);			            							
		            							}
		            					} else if (entityChildName.equals("intervalId")) {
		            						containerInterval = Integer.parseInt(entityChildNode.getTextContent());
		            						eb.andInterval(containerInterval);
		            					} else if (entityChildName.equals("maxSamples")) {
		            						entityMaxSamples = Integer.parseInt(entityChildNode.getTextContent());
		            						eb.andMaxSamples(entityMaxSamples);
		            					} else if (entityChildName.equals("statsList")) {
		            						// Same ordering rule as for single entities:
		            						// intervalId and maxSamples only apply when they come
		            						// before statsList.
		            						eb.withStatsList(parseStatList(entityChildNode, entityMaxSamples, containerInterval));
		            					} else if (entityChildName.equals("receivers") &&
		            							entityChildNode.getTextContent() != null) {
		            						for (String receiver : entityChildNode.getTextContent().split(",")) {
		            							eb.withReceiver(receiver);
		            						}			            						
		            					}
		            				} 
		            				// Set after the child loop, so it applies whatever order the
		            				// children came in. Each entities element produces exactly one
		            				// entity, unlike entity, which can produce one per name.
		            				eb.isContainer(true);
		            				entityConfigBuilder.add(eb.build());
		            			}
		            		}	
	            		}
	            	} 
            	}
            	
        	}
            // If the file has no entityList, the entity configuration is still built, from a
            // builder that had nothing added.
            return configBuilder.withEntityConfig(entityConfigBuilder.build()).build();  
        } catch (Exception e) {
        	// Every failure is wrapped, including parse, I/O and number-format errors, and keeps
        	// the cause's message.
        	throw new ConfigurationException(e.getMessage(), e);
        } finally {
        	// Runs on success and on failure. The stream may be from the class loader or from the
        	// file system, and both are closed the same way.
        	try {
        		// Close errors are swallowed so they cannot replace the result or the original
        		// exception.
        		if (is != null) is.close();
        	} catch (Exception e) {}
        }
    }
    
	/**
	 * Builds the stat list for one statsList element. maxSamples and intervalId are the entity's
	 * values at the point where statsList appears. Example: an entity with intervalId 300 whose
	 * statsList has intervalId="20" and no maxSamples gives a StatList with 1 max sample and
	 * interval 20.
	 */
	private StatList parseStatList(Node entityChildNode, int maxSamples,
			int intervalId) {
		int localIntervalId = intervalId;
		int localMaxSamples = maxSamples;
		// Attributes on statsList take precedence over the entity-level values passed in.
		if (entityChildNode.hasAttributes()) {
			// getNamedItem returns null when the attribute is absent, and the entity-level value
			// is then kept.
			Node attr = entityChildNode.getAttributes().getNamedItem("intervalId");
			if (attr != null) {
				// A non-numeric attribute throws NumberFormatException here, which reaches _load's
				// catch and fails the whole load.
				localIntervalId = Integer.parseInt(attr.getNodeValue());
			}
			
			attr = entityChildNode.getAttributes().getNamedItem("maxSamples");
			if (attr != null) {
				localMaxSamples = Integer.parseInt(attr.getNodeValue());
			}
		}
		// The constructor takes max samples first and the interval second, so swapping these
		// arguments would silently swap the two settings.
		StatList statList = new StatList(localMaxSamples, localIntervalId);
		NodeList statsNodeList =  entityChildNode.getChildNodes();
		int statCount = statsNodeList.getLength();
		for ( int statIndex = 0; statIndex < statCount; statIndex++) {
			Node statsNode = statsNodeList.item(statIndex);
			// Only elements named stat are read; text, comments and other elements inside
			// statsList are skipped.
			if (statsNode.getNodeType() == Node.ELEMENT_NODE &&
					statsNode.getNodeName().equals("stat")) {
				// Stat names are stored as raw text content, without trimming.
				statList.getStatList().add(statsNode.getTextContent());	
			}
		}
		// With no stat elements, the list is still returned with its interval and max samples set
		// and no stats in it.
		return statList;
	}
}
