// Polls the data feed and lists each player with their deaths, in the order the feed gives.
const list = document.getElementById('players');

async function refresh() {
	try {
		const response = await fetch('/api/data');
		if (!response.ok) return;
		const data = await response.json();
		list.replaceChildren(...data.players.map(player => {
			const item = document.createElement('li');
			const name = document.createElement('span');
			const deaths = document.createElement('span');
			name.textContent = player.name;
			deaths.className = 'deaths';
			deaths.textContent = player.deaths;
			item.append(name, deaths);
			return item;
		}));
	} catch (e) {
		// A failed poll keeps the last list.
	}
}

refresh();
setInterval(refresh, 2000);
