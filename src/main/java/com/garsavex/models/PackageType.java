/*
 * Lists package kinds with numeric ids. valueOf(int) sits beside the built-in valueOf(String) and
 * maps an id back, returning UNKNOWN for any unlisted id such as 5.
 */
package com.garsavex.models;

public enum PackageType
{
	STANDARD(3),
	GIFT_PACKAGE(6),
	UNKNOWN(-1);

	private final int	id;

	PackageType(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public static PackageType valueOf(int id)
	{
		for (PackageType type : values())
		{
			if (type.id == id)
			{
				return type;
			}
		}

		return UNKNOWN;
	}
}
