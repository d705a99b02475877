/*
 * Serializable wrapper for a list of encrypted chunks: writeObject stores the element count and
 * then each element, and readObject reads the same count and elements back in that order.
 */
package com.quanotro.build.internal.util.encryption;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EncryptedObject  implements Serializable {
	
	private List content = new LinkedList();
	
	public EncryptedObject(List value)
	{
		this.content = value;
	}

	public List getContent() {
		return content;
	}

	public void setContent(List value) {
		this.content = value;
	}

	private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
		// A new LinkedList is always built here, so after deserialization content is a LinkedList
		// whatever list type was written.
		this.content = new LinkedList();
		//Read the number of elements:
		int sizeOfSet = in.readInt();
		//Add the deserialized objects to the list:
		for (int i = 0; i < sizeOfSet; i++) {    	
			Object value = in.readObject();
			content.add(value);
		}
    }
	
    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	// readObject needs this count to know how many objects follow; an empty list writes only
    	// 0.
    	out.writeInt(content.size());
    	//Write each element to the stream
    	Iterator valuesIterator = content.iterator();
    	while (valuesIterator.hasNext()) {    	
    		out.writeObject(valuesIterator.next());
    	}
    }
    
    
}
