/*
 * Reads and writes one 16-byte little-endian property entry: a 4-byte id whose low 16 bits encode
 * the value type, a 4-byte access flag, and an 8-byte slot that holds either the value itself
 * (fixed-size types) or a 4-byte reference to a value stored elsewhere. The byte-array constructor
 * decodes an entry into type, access flags and either data or valueRef. toBytes builds the same
 * layout back from the current fields. An entry made with the no-argument constructor needs
 * setPropertyId before toBytes or getPropertyId, because propertyId starts out null.
 */
package com.syterel.msg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PropertyValue 
{
		/**
		 * Holds both the property's identity and, in its low 16 bits, its type code; toBytes
		 * writes only this field, so setType alone does not change the encoded type.
		 */
		private DwordValue propertyId;
		private PropertyType type = PropertyType.INTEGER16;
		private boolean readable;
		private boolean writable = true;
		private boolean mandatory = true;
		/**
		 * Zero means "no reference"; toBytes writes it only when it is greater than zero.
		 */
		private DwordValue valueRef = new DwordValue(0);
		/**
		 * Raw little-endian value bytes for fixed-size types, at most 8 bytes so it fits the value
		 * slot.
		 */
		private byte[] data;	


		PropertyValue()
		{
			
		}

		/**
		 * Needs at least 12 bytes (a reference entry), or 8 plus the value size; a shorter array
		 * makes the ByteBuffer reads throw BufferUnderflowException.
		 */
		PropertyValue(byte[] value)
		{
			ByteBuffer buffer = ByteBuffer.wrap(value);
		    buffer.order(ByteOrder.LITTLE_ENDIAN);
		    
		    byte[] propertyIdBuffer = new byte[4];		    
		    buffer.get(propertyIdBuffer);
		    propertyId = new DwordValue(propertyIdBuffer);
		    
			// Example: id 0x1003 gives propertyType 0x1003; the 0xf000 bits are set, so it is
			// multivalue, and minor 0x003 selects MULTIPLE_INTEGER32.
			int propertyType = (int) (0x0ffff & propertyId.longValue());
			int propertyTypeMinor = 0x0fff & propertyType;

			PropertyType type = PropertyType.STRING;

			if ((0xf000 & propertyType) != 0) 
			{	// Multivalue property
				if (propertyTypeMinor == 0x0002) 
				{
					type = PropertyType.MULTIPLE_INTEGER16;
				} 
				else if (propertyTypeMinor == 0x0003) 
				{
					type = PropertyType.MULTIPLE_INTEGER32;
				} 
				else if (propertyTypeMinor == 0x0004) 
				{
					type = PropertyType.MULTIPLE_FLOATING32;
				} 
				else if (propertyTypeMinor == 0x0005) 
				{
					type = PropertyType.MULTIPLE_FLOATING64;
				} 
				else if (propertyTypeMinor == 0x0006) 
				{
					type = PropertyType.MULTIPLE_CURRENCY;
				} 
				else if (propertyTypeMinor == 0x0007) 
				{
					type = PropertyType.MULTIPLE_FLOATING_TIME;
				}
				else if (propertyTypeMinor == 0x0014) 
				{
					type = PropertyType.MULTIPLE_INTEGER64;
				} 
				else if (propertyTypeMinor == 0x001E) 
				{
					type = PropertyType.MULTIPLE_STRING8;
				} 
				else if (propertyTypeMinor == 0x001F) 
				{
					type = PropertyType.MULTIPLE_STRING;
				} 
				else if (propertyTypeMinor == 0x0040) 
				{
					type = PropertyType.MULTIPLE_TIME;
				}
				else if (propertyTypeMinor == 0x0048) 
				{
					type = PropertyType.MULTIPLE_GUID;
				} 
				else if (propertyTypeMinor == 0x0102) 
				{
					type = PropertyType.MULTIPLE_BINARY;
				}
				else 
				{
					// Unknown minor codes fall back to MULTIPLE_STRING here, and to STRING in the
					// single-value branch.
					type = PropertyType.MULTIPLE_STRING;
				}				
			} 
			else 
			{
				if (propertyTypeMinor == 0x0002) 
				{
					type = PropertyType.INTEGER16;
				} 
				else if (propertyTypeMinor == 0x0003) 
				{
					type = PropertyType.INTEGER32;
				} 
				else if (propertyTypeMinor == 0x0004) 
				{
					type = PropertyType.FLOATING32;
				} 
				else if (propertyTypeMinor == 0x0005) 
				{
					type = PropertyType.FLOATING64;
				} 
				else if (propertyTypeMinor == 0x0006) 
				{
					type = PropertyType.CURRENCY;
				} 
				else if (propertyTypeMinor == 0x0007) 
				{
					type = PropertyType.FLOATING_TIME;
				} 
				else if (propertyTypeMinor == 0x000A) 
				{
					type = PropertyType.ERROR_CODE;
				} 
				else if (propertyTypeMinor == 0x000B) 
				{
					type = PropertyType.BOOLEAN;
				} 
				else if (propertyTypeMinor == 0x000D) 
				{
					type = PropertyType.OBJECT;
				} 
				else if (propertyTypeMinor == 0x0014) 
				{
					type = PropertyType.INTEGER64;
				} 
				else if (propertyTypeMinor == 0x001E) 
				{
					type = PropertyType.STRING8;
				}
				else if (propertyTypeMinor == 0x001F) 
				{
					type = PropertyType.STRING;
				} 
				else if (propertyTypeMinor == 0x0040) 
				{
					type = PropertyType.TIME;
				} 
				else if (propertyTypeMinor == 0x0048) 
				{
					type = PropertyType.GUID;
				}
				else if (propertyTypeMinor == 0x0102) 
				{
					type = PropertyType.BINARY;
				} 
				else 
				{
					type = PropertyType.STRING;
				}
			}
			
			this.type = type;

			// The flag is matched as a whole value 1 to 7, not bit by bit; any other value leaves
			// readable, writable and mandatory all false.
			int propertyFlag = buffer.getInt();
			// Only the bits set here count; the defaults of a new entry (writable, mandatory) do not.
			this.writable = false;
			this.mandatory = false;

			if (propertyFlag == 0x00000001) 
			{			// read
				this.readable = true;
			} 
			else if (propertyFlag == 0x00000002) 
			{	// write
				this.writable = true;
			} 
			else if (propertyFlag == 0x00000003) 
			{			// read/write
				this.readable = true;
				this.writable = true;
			} 
			else if (propertyFlag == 0x00000004) 
			{			// mandatory
				this.mandatory = true;
			} 
			else if (propertyFlag == 0x00000005) 
			{			// mandatory/read
				this.readable = true;
				this.mandatory = true;
			} 
			else if (propertyFlag == 0x00000006) 
			{	// mandatory/write
				this.writable = true;
				this.mandatory = true;
			} 
			else if (propertyFlag == 0x00000007) 
			{	// mandatory/read/write
				this.readable = true;
				this.writable = true;
				this.mandatory = true;
			}
			
			// The buffer is now at offset 8, so each fixed-size value is read straight from the
			// start of the value slot.
			if (this.type == PropertyType.INTEGER16) 
			{
				data = new byte[2];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.INTEGER32) 
			{
				data = new byte[4];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.INTEGER64) 
			{
				data = new byte[8];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.FLOATING32) 
			{					// float
				data = new byte[4];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.FLOATING64) 
			{				// double
				data = new byte[8];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.CURRENCY) 
			{
				data = new byte[8];						 
				buffer.get(data);				
			} 
			else if (this.type == PropertyType.FLOATING_TIME) 
			{
				data = new byte[8];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.ERROR_CODE) 
			{
				data = new byte[4];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.BOOLEAN) 
			{
				data = new byte[2];						 
				buffer.get(data);
			} 
			else if (this.type == PropertyType.TIME) 
			{
				data = new byte[8];						 
				buffer.get(data);
			} 
			else 
			{										// other types: reference to the value stored elsewhere
				// Every multivalue type, and OBJECT, STRING8, STRING, GUID and BINARY, end up here
				// with data left null.
				byte[] valueRefBuffer = new byte[4];
				((Buffer) buffer).position(8);
				buffer.get(valueRefBuffer);
				valueRef = new DwordValue(valueRefBuffer);
			}		    
		}
		
		/**
		 * Bytes not written stay zero. For example, a readable and writable entry with 2 bytes of
		 * data gives flag 3, and the data goes at offsets 8 to 9 with offsets 10 to 15 zero.
		 */
		public final byte[] toBytes() 
		{
			byte[] result = new byte[16];
			ByteBuffer buffer = ByteBuffer.wrap(result);
		    buffer.order(ByteOrder.LITTLE_ENDIAN);
		    
		    buffer.put(propertyId.toBytes());
			
			// Bit values match the decoding in the constructor: read 1, write 2, mandatory 4, so
			// all three together give 7.
			int flag = 0;

			if (readable) 
			{
				flag += 1;
			}

			if (writable) 
			{
				flag += 2;
			}

			if (mandatory) 
			{
				flag += 4;
			}
			
			buffer.putInt(flag);

			// A reference wins over data, so an entry that has both is written with the reference
			// only.
			if (valueRef.longValue() > 0) 
			{
				buffer.put(valueRef.toBytes());
			} 
			else if (data != null && data.length > 0) 
			{
				buffer.put(data);
			}
			
			return result;
		}
		
		final long getPropertyId() 
		{
			return propertyId.longValue();
		}
		
		final void setPropertyId(long value) 
		{
			propertyId = new DwordValue(value);
		}
		
		final PropertyType getType() 
		{
			return type;
		}
		
		final void setType(PropertyType value) 
		{
			this.type = value;
		}		
		
		final void setWritable(boolean value) 
		{
			this.writable = value;
		}
		
		final void setMandatory(boolean value) 
		{
			this.mandatory = value;
		}
		
		final long getValueRef() 
		{
			return valueRef.longValue();
		}
		
		final void setValueRef(long value) 
		{
			this.valueRef = new DwordValue(value);
		}
		
		/**
		 * Returns the stored array itself, so changes made by the caller show up in later toBytes
		 * output.
		 */
		final byte[] getData() 
		{
			return data;
		}
		
		final void setData(byte[] value) 
		{
			this.data = value;
		}
		
	}
