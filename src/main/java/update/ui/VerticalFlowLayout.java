/*
 * One shared instance serves every container, which works because the gap and margin are static
 * constants and the layout keeps no state for any one container.
 */
package update.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays out visible components top to bottom, each stretched to the container width.
 */
public class VerticalFlowLayout extends FlowLayout
{
	public static VerticalFlowLayout	instance	= new VerticalFlowLayout();

	final static int	gap		= 4;
	final static int	margin	= 4;

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		// Width is the widest visible child plus insets plus 8. Height is insets plus 8 plus the
		// visible heights, plus 4 for every child, hidden ones included. With two visible 20-pixel
		// children, one hidden child and no insets, the height is 8 + 40 + 12 = 60. With no
		// visible child the width is -1 + 8 = 7.
		int count = target.getComponentCount();
		Insets insets = target.getInsets();

		int width = -1;
		int height = insets.top + insets.bottom + (2 * margin);

		for (int i = 0; i < count; i++)
		{
			Component c = target.getComponent(i);
			if (c.isVisible())
			{
				Dimension size = c.getPreferredSize();
				if (width < size.width)
				{
					width = size.width;
				}
				height += size.height;
			}
		}

		return new Dimension(width + insets.left + insets.right + (2 * margin),
						 	 height + (count * gap));
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		// Minimum equals preferred, so the container is never shrunk below the full stack.
		return preferredLayoutSize(target);
	}

	@Override
	public final void layoutContainer(Container target)
	{
		// Ignores the container's insets and uses only the 4-pixel margin; each visible child is
		// as wide as the container minus 8 and sits 4 pixels below the previous one.
		int count = target.getComponentCount();
		int width = target.getWidth() - (2 * margin);
		int y = margin;
		for (int i = 0; i < count; i++)
		{
			Component c = target.getComponent(i);
			if (c.isVisible())
			{
				Dimension size = c.getPreferredSize();
				c.setSize(width, size.height);
				c.setLocation(margin, y);
				y += gap + size.height;
			}
		}
	}
}
