package com.solrelio.wrapped.mcs.common;

/**
 * common interface for connection addresses. It is used to provide
 * the address information to the layers of the library
 */
public interface IMCSConnectionAddress
	{
        public boolean isSameAddress(IMCSConnectionAddress address);
		public boolean isCompatibleWith(IMCSConnectionAddress address);
		/**
		 * Redeclaring toString forces nothing, because Object already supplies an implementation.
		 */
		@Override
		public String toString();
	}
