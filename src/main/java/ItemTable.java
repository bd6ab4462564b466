/**
 * Loads an item catalogue from a byte buffer through AnimalScene's reader and answers queries by
 * item id: name, description, value, type, using an item and buying copies. Each query finds its
 * item with indexOf, a linear scan of the static items array, so load must run before useItem,
 * consumeItems or indexOf. The other lookups return null, 0 or false when nothing is loaded.
 * useItem handles a few specific ids specially, and treats type 1 items as a slot whose previous
 * holder's effects are removed. consumeItems spends player param 4 at the scaled price.
 */
final class ItemTable {
	int		id;
	String	name;
	int		type;

	int		baseValue;
	boolean	consumable;
	String	description;
	/**
	 * Parallel arrays: effectAmounts[j] is the amount for effectIds[j].
	 */
	int[]	effectIds;
	int[]	effectAmounts;

	static ItemTable[]	items;
	/**
	 * Price multiplier per item in tenths, indexed in parallel with items.
	 */
	static int[]		multipliers;
	static int			cursor;
	static int			count;
	static int			total;

	/**
	 * Reads a short length, then that many bytes as UTF-8; a zero or negative length, or a decode
	 * failure, gives null.
	 */
	public static String readString()
	{
		String stringized = null;

		int size = AnimalScene.readShort();
		if( size <= 0 )
			return null;

		byte[] data = new byte[ size ];
		AnimalScene.readBytes( data, 0, size );

		try
		{
			stringized = new String( data, "UTF-8" );
		}
		catch( Exception e ) { }

		return stringized;
	}

	// A byte count, then per item: id, name, type, base value (short), multiplier, consumable,
	// description, and an effect count followed by pairs of effect id and amount (short).
	public static void load( byte[] data )
	{
		AnimalScene.setReadBuffer( data, 0 );

		items = new ItemTable[ AnimalScene.readByte() ];
		multipliers = new int[ items.length ];

		for( int i = 0; i < items.length; ++i )
		{
			ItemTable item = items[ i ] = new ItemTable();
			item.id = AnimalScene.readByte();
			item.name = readString();
			item.type = AnimalScene.readByte();
			item.baseValue = AnimalScene.readShort();
			multipliers[ i ] = AnimalScene.readByte();
			item.consumable = AnimalScene.readBoolean();
			item.description = readString();
			item.effectIds = new int[ AnimalScene.readByte() ];
			item.effectAmounts = new int[ item.effectIds.length ];

			for( int j = 0; j < item.effectIds.length; ++j )
			{
				item.effectIds[ j ] = AnimalScene.readByte();
				item.effectAmounts[ j ] = AnimalScene.readShort();
			}
		}
	}

	public static String getName( int id )
	{
		if( items == null )
			return null;

		int index;
		if( ( index = indexOf( id ) ) >= 0 )
		{
			return items[ index ].name;
		}
		else
		{
			return null;
		}
	}

	public static String getDescription( int id )
	{
		if( items == null )
			return null;

		int index;
		if( ( index = indexOf( id ) ) >= 0 )
		{
			return items[ index ].description;
		}
		else
		{
			return null;
		}
	}

	public static int getValue( int id, boolean scaled )
	{
		if( items == null )
			return 0;

		int index;
		if( ( index = indexOf( id ) ) >= 0 )
		{
			int value = items[ index ].baseValue;
			if( scaled )
				value = ( value * multipliers[ index ] ) / 10;

			return value;
		}
		else
		{
			return 0;
		}
	}

	public static int getScaledValue( int id )
	{
		return getValue( id, true );
	}

	public static boolean isDiscounted( int id )
	{
		// For a positive base value this holds when the multiplier is below 10.
		if( getValue( id, false ) > getValue( id, true ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isSpecialType( int id )
	{
		if( items == null )
			return false;

		int index;
		if( ( index = indexOf( id ) ) >= 0 )
		{
			if( items[ index ].type == 3 )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns -1 for an unknown id or none held, 0 on success, 2 if id 20 is used while state is
	 * already 10, 7 for id 27, 5 when the type 1 item already in place is used again, and 6 when
	 * nothing changed.
	 */
	public static int useItem( int id )
	{
		int index;
		if( ( index = indexOf( id ) ) == -1 )
			return -1;

		// itemCounts is indexed by the item id itself, not by its position in items.
		if( AnimalScene.player.itemCounts[ id ] <= 0 )
			return -1;

		int effectCount = items[ index ].effectIds.length;

		boolean useful = false;

		if( id == 20 )
		{
			boolean switched = true;

			// Id 20 switches to mode 10 and spends one copy, unless the game is already in state
			// 10.
			if( GameState.state == 10 )
			{
				switched = false;
			}
			else
			{
				AnimalScene.setMode( 10 );
				AnimalScene.player.useItem( 20 );
				switched = true;
			}

			if( switched )
				return 0;
			else
				return 2;
		}
		else if( id == 27 )
		{
			return 7;
		}
		else if( id == 24 )
		{
			// Ids 24 to 26 set a bonus flag and count as useful even if no stat changes, then
			// still go on to the type check and their effects.
			AnimalScene.bonusUnlocked[ 0 ] = true;
			useful = true;
		}
		else if( id == 25 )
		{
			AnimalScene.bonusUnlocked[ 1 ] = true;
			useful = true;
		}
		else if( id == 26 )
		{
			AnimalScene.bonusUnlocked[ 2 ] = true;
			useful = true;
		}

		// A type 1 item's effect 5 is its marker; player param 5 holds the marker of the item
		// currently in place. Type 1 items return here, so they are never consumed.
		if( items[ index ].type == 1 )
		{
			boolean applied = true;
			int previousId = AnimalScene.player.params[ 5 ];
			int previousIndex = -1;

			// find the type 1 item whose effect 5 matches the current value of param 5
			for( int i = 0; i < items.length; ++i )
			{
				if( items[ i ].type != 1 ) continue;

				for( int j = 0; j < items[ i ].effectIds.length; ++j )
				{
					if( items[ i ].effectIds[ j ] == 5 && items[ i ].effectAmounts[ j ] == previousId )
					{
						previousIndex = i;
						// Setting i past the end together with break leaves both loops at the
						// first match.
						i = items.length;
						break;
					}
				}
			}

			if( index == previousIndex )
			{
				applied = false;
			}
			else
			{
				// The old item's effects are taken off before the new ones are added: old stat 2
				// +3 replaced by new stat 2 +5 changes stat 2 by -3 and then +5. Effect 5 is set
				// outright so that it records the new item.
				if( previousIndex != -1 )
				{
					int oldEffectCount = items[ previousIndex ].effectIds.length;
					for( int i = 0; i < oldEffectCount; ++i )
					{
						int effect = items[ previousIndex ].effectIds[ i ];
						int amount = items[ previousIndex ].effectAmounts[ i ];

						if( effect != 5 )
							AnimalScene.player.changeStat( effect, -amount, false );
					}
				}

				effectCount = items[ index ].effectIds.length;
				for( int i = 0; i < effectCount; ++i )
				{
					int effect = items[ index ].effectIds[ i ];
					int amount = items[ index ].effectAmounts[ i ];

					if( effect == 5 )
						AnimalScene.player.setStat( effect, amount );
					else
						AnimalScene.player.changeStat( effect, amount, false );
				}
			}

			if( applied )
			{
				return 0;
			}
			else
			{
				return 5;
			}
		}

		// Any effect whose changeStat returns true makes the use count as useful.
		for( int i = 0; i < effectCount; ++i )
			if( AnimalScene.player.changeStat( items[ index ].effectIds[ i ], items[ index ].effectAmounts[ i ], false ) )
				useful = true;

		if( useful )
		{
			// Only a useful use removes a consumable copy; a useless one leaves the count
			// unchanged.
			if( items[ index ].consumable )
				AnimalScene.player.useItem( id );

			return 0;
		}
		else
		{
			return 6;
		}
	}

	/**
	 * Buys one copy at a time at the scaled price. The first failure returns false but keeps
	 * earlier purchases: price 40, param 4 = 100 and count 3 buys two (100 to 60 to 20), then
	 * fails on the third.
	 */
	public static boolean consumeItems( int id, int count )
	{
		for( int i = 0; i < count; ++i )
		{
			boolean bought = false;

			int index;

			if( ( index = indexOf( id ) ) >= 0 )
			{
				int cost = getValue( id, true );

				if( AnimalScene.player.params[ 4 ] >= cost )
				{
					AnimalScene.player.addItem( id );
					AnimalScene.player.changeStat( 4, -cost, false );
					bought = true;
				}
			}

			if( bought == false )
				return false;
		}

		return true;
	}

	/**
	 * Returns the first index whose id matches, or -1.
	 */
	static int indexOf( int itemId )
	{
		for( int i = 0; i < items.length; ++i )
			if( items[ i ].id == itemId )
				return i;

		return -1;
	}
}
