/*
 * Shows a confirmation dialog that blocks or unblocks a target through the XMPP service when the
 * positive button is pressed. The target's current blocked state chooses the direction. The JID
 * and the account's domain block list choose whether the wording speaks of a domain or a contact.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.BlockTarget;
import eu.pelnemex.conversations.services.XmppConnectionService;

import tech.azhar.android.livetalk.R;

public final class BlockDialog {


	public static void showBlockDialog(final Context context, final XmppConnectionService xmppService, final BlockTarget target) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The direction is captured once, before the dialog opens, so the button sends whatever
		// request was chosen here even if the block state changes while the dialog is showing.
		final boolean unblock = target.isBlocked();

		builder.setNegativeButton(R.string.cancel, null);

		// If the target is a domain or its domain is blocked, (un)block the domain.
		if (target.getJid().isDomainJid() || target.getAccount().isBlocked(target.getJid().toDomainJid())) {
			builder.setTitle(unblock ? R.string.action_unblock_domain : R.string.action_block_domain);
			// The message names only the domain part of the JID, so a contact whose domain is
			// blocked is shown as that domain.
			builder.setMessage(context.getResources().getString(unblock ? R.string.unblock_domain_text : R.string.block_domain_text, target.getJid().toDomainJid()));
		}
		// Else, (un)block the contact
		else {
			builder.setTitle(unblock ? R.string.action_unblock_contact : R.string.action_block_contact);
			// The bare JID leaves any resource out of the message.
			builder.setMessage(context.getResources().getString(unblock ? R.string.unblock_contact_text : R.string.block_contact_text, target.getJid().toBareJid()));
		}

		// The same target object is passed in either wording branch; only the request type depends
		// on the captured flag.
		builder.setPositiveButton(
				unblock ? R.string.unblock : R.string.block,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (unblock) {
							xmppService.sendUnblockRequest(target);
						} else {
							xmppService.sendBlockRequest(target);
						}
					}
				});
		builder.create().show();
	}
}
